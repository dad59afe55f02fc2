// Stand-in for the host IDE platform API.
package com.intellij.psi;

import com.intellij.psi.impl.PsiElementBase;

/** A reference such as {@code Kind.A}, resolving to the given element (null when unresolved). */
public class PsiReferenceExpression extends PsiElementBase implements PsiExpression {
  private final String text;
  private final PsiElement target;

  public PsiReferenceExpression(String text, PsiElement target) {
    this.text = text;
    this.target = target;
  }

  public PsiElement resolve() {
    return target;
  }

  @Override
  public String getText() {
    return text;
  }
}
