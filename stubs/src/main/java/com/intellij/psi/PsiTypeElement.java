// Stand-in for the host IDE platform API.
package com.intellij.psi;

import com.intellij.psi.impl.PsiElementBase;

public class PsiTypeElement extends PsiElementBase {
  private final PsiType type;

  public PsiTypeElement(PsiType type) {
    this.type = type;
  }

  public PsiType getType() {
    return type;
  }

  /**
   * Canonical text, not the written source.
   */
  @Override
  public String getText() {
    return type.getCanonicalText();
  }
}
