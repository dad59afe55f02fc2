// Stand-in for the host IDE platform API.
package com.intellij.psi;

public class PsiTreeChangeEvent {
  private final PsiElement parent;

  public PsiTreeChangeEvent(PsiElement parent) {
    this.parent = parent;
  }

  /** The element whose subtree changed. */
  public PsiElement getParent() {
    return parent;
  }
}
