// Stand-in for the host IDE platform API.
package com.intellij.psi;

/** The type of a class. */
public class PsiClassType extends PsiType {
  private final PsiClass psiClass;

  public PsiClassType(PsiClass psiClass) {
    this.psiClass = psiClass;
  }

  public PsiClass resolve() {
    return psiClass;
  }

  @Override
  public String getCanonicalText() {
    return psiClass.getQualifiedName();
  }
}
