// Stand-in for the host IDE platform API.
package com.intellij.psi;

import com.intellij.psi.impl.PsiElementBase;

/** A literal: a string, number or boolean. */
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
    // Inner quotes are not escaped.
    return value instanceof String ? '"' + (String)value + '"' : String.valueOf(value);
  }
}
