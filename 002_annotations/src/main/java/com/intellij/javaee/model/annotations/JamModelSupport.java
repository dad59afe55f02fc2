/*
 * Refresh hooks with no-op defaults, except addAffectedClasses, which adds a class and,
 * recursively, every inner class to the given set.
 */
package com.intellij.javaee.model.annotations;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;

import java.util.List;
import java.util.Set;

public abstract class JamModelSupport {
   public void reset (Project project) {}
   public void addAffectedClasses (Project project, PsiClass psiClass, Set<PsiClass> classes) {
     classes.add(psiClass);
     for (PsiClass psiInner : psiClass.getInnerClasses()) {
       addAffectedClasses(project, psiInner, classes);
     }
   }
   public boolean refreshPsiClass (Project project, PsiClass psiClass, List<JamMemberElement> elements) {
     // By default reports that nothing was refreshed.
     return false;
   }
   public void postRefresh (Project project, Set<PsiClass> affectedClasses) {}
 }
