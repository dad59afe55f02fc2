// Stand-in for the host IDE platform API.
package com.intellij.psi;

import com.intellij.psi.impl.PsiMemberBase;

/** A field or enum constant. */
public class PsiField extends PsiMemberBase {
  private final PsiTypeElement typeElement;

  public PsiField(String name, PsiType type) {
    super(name);
    typeElement = adopt(this, new PsiTypeElement(type));
  }

  public PsiTypeElement getTypeElement() {
    return typeElement;
  }
}
