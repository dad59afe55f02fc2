// Stand-in for the host IDE platform API.
package com.intellij.psi.search.searches;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMember;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.List;

/** Classes, methods and fields in the scope (inner classes included) annotated with the given annotation type. */
public final class AnnotatedMembersSearch {
  private AnnotatedMembersSearch() { }

  public static Query<PsiMember> search(PsiClass annotationClass, GlobalSearchScope scope) {
    // Members are gathered when search is called, not when the query runs as in the platform, so
    // later changes are missed.
    List<PsiMember> members = new ArrayList<>();
    for (PsiClass psiClass : PsiManager.getInstance(scope.getProject()).getClasses(scope)) {
      collect(psiClass, annotationClass.getQualifiedName(), members);
    }
    return processor -> {
      for (PsiMember member : members) {
        if (!processor.process(member)) return false;
      }
      return true;
    };
  }

  private static void collect(PsiClass psiClass, String annotation, List<PsiMember> members) {
    List<PsiMember> candidates = new ArrayList<>(List.of(psiClass));
    candidates.addAll(List.of(psiClass.getMethods()));
    candidates.addAll(List.of(psiClass.getFields()));
    for (PsiMember member : candidates) {
      if (member.getModifierList().findAnnotation(annotation) != null) members.add(member);
    }
    for (PsiClass inner : psiClass.getInnerClasses()) collect(inner, annotation, members);
  }
}
