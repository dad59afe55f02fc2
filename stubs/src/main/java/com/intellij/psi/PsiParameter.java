// Stand-in for the host IDE platform API.
package com.intellij.psi;

import com.intellij.psi.impl.PsiElementBase;

public class PsiParameter extends PsiElementBase {
  private final PsiTypeElement typeElement;

  public PsiParameter(PsiType type) {
    typeElement = adopt(this, new PsiTypeElement(type));
  }

  public PsiTypeElement getTypeElement() {
    return typeElement;
  }
}
