// Stand-in for the host IDE platform API.
package com.intellij.psi;

import com.intellij.psi.impl.PsiElementBase;

/** A class literal such as {@code Foo.class}. */
public class PsiClassObjectAccessExpression extends PsiElementBase implements PsiExpression {
  private final PsiTypeElement operand;

  public PsiClassObjectAccessExpression(PsiType type) {
    operand = adopt(this, new PsiTypeElement(type));
  }

  public PsiTypeElement getOperand() {
    return operand;
  }

  @Override
  public String getText() {
    return operand.getText() + ".class";
  }
}
