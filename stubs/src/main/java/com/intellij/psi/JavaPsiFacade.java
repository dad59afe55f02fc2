// Stand-in for the host IDE platform API.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

/** Looks classes up among the project's registered classes. */
public class JavaPsiFacade {
  private final Project project;

  private JavaPsiFacade(Project project) {
    this.project = project;
  }

  public static JavaPsiFacade getInstance(Project project) {
    return new JavaPsiFacade(project);
  }

  /**
   * Unlike the platform, finds no nested classes.
   */
  public PsiClass findClass(String qualifiedName, GlobalSearchScope scope) {
    for (PsiClass psiClass : PsiManager.getInstance(project).getClasses(scope)) {
      if (qualifiedName.equals(psiClass.getQualifiedName())) return psiClass;
    }
    return null;
  }

  public PsiElementFactory getElementFactory() {
    return new PsiElementFactory();
  }
}
