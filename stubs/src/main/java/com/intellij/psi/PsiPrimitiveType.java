// Stand-in for the host IDE platform API.
package com.intellij.psi;

public class PsiPrimitiveType extends PsiType {
  private final String name;
  private final String boxedTypeName;

  public PsiPrimitiveType(String name, String boxedTypeName) {
    this.name = name;
    this.boxedTypeName = boxedTypeName;
  }

  public String getBoxedTypeName() {
    return boxedTypeName;
  }

  @Override
  public String getCanonicalText() {
    return name;
  }
}
