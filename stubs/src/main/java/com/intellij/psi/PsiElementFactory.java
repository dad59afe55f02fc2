// Stand-in for the host IDE platform API.
package com.intellij.psi;

import com.intellij.util.IncorrectOperationException;

public class PsiElementFactory {
  /** Only literals: a quoted string, true/false or an int. */
  public PsiExpression createExpressionFromText(String text, PsiElement context) throws IncorrectOperationException {
    if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) return new PsiLiteralExpression(text.substring(1, text.length() - 1));
    if (text.equals("true") || text.equals("false")) return new PsiLiteralExpression(Boolean.valueOf(text));
    try {
      return new PsiLiteralExpression(Integer.valueOf(text));
    }
    catch (NumberFormatException e) {
      throw new IncorrectOperationException("Not a literal: " + text);
    }
  }
}
