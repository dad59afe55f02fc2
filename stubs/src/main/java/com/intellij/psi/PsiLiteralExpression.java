// Stand-in for the host IDE platform API.
package com.intellij.psi;

import com.intellij.psi.impl.PsiElementBase;

/** A literal: a string, number, character or boolean. */
public class PsiLiteralExpression extends PsiElementBase implements PsiExpression {
  private final Object value;

  public PsiLiteralExpression(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public String getText() {
    return value instanceof String ? '"' + (String)value + '"' : value instanceof Character ? "'" + value + "'" : String.valueOf(value);
  }
}
