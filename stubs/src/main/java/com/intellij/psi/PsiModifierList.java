// Stand-in for the host IDE platform API.
package com.intellij.psi;

import com.intellij.psi.impl.PsiElementBase;

import java.util.ArrayList;
import java.util.List;

/** The annotations of a member. */
public class PsiModifierList extends PsiElementBase {
  /**
   * Keeps only annotations; the platform's list also holds keywords such as public.
   */
  private final List<PsiAnnotation> annotations = new ArrayList<>();

  public PsiAnnotation findAnnotation(String qualifiedName) {
    for (PsiAnnotation annotation : annotations) {
      if (qualifiedName.equals(annotation.getQualifiedName())) return annotation;
    }
    return null;
  }

  public PsiAnnotation addAnnotation(String qualifiedName) {
    return (PsiAnnotation)add(new PsiAnnotation(qualifiedName));
  }

  /** Adds an annotation. */
  public PsiElement add(PsiElement annotation) {
    annotations.add((PsiAnnotation)adopt(this, annotation));
    changed();
    return annotation;
  }

  void remove(PsiAnnotation annotation) {
    annotations.remove(annotation);
    changed();
  }
}
