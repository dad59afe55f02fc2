// Stand-in for the host IDE platform API.
package com.intellij.psi;

public abstract class PsiType {
  public static final PsiPrimitiveType INT = new PsiPrimitiveType("int", "java.lang.Integer");
  public static final PsiPrimitiveType BOOLEAN = new PsiPrimitiveType("boolean", "java.lang.Boolean");

  public abstract String getCanonicalText();
}
