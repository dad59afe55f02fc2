// Stand-in for the host IDE platform API.
package com.intellij.psi;

import com.intellij.psi.impl.PsiMemberBase;

/** A method; a null return type stands for void. Methods of annotation types may hold a default value. */
public class PsiMethod extends PsiMemberBase {
  private final PsiTypeElement returnTypeElement;
  private final PsiParameterList parameterList;
  private PsiAnnotationMemberValue defaultValue;

  public PsiMethod(String name, PsiType returnType, PsiType... parameterTypes) {
    super(name);
    returnTypeElement = returnType == null ? null : adopt(this, new PsiTypeElement(returnType));
    parameterList = adopt(this, new PsiParameterList(parameterTypes));
  }

  /**
   * Null for void here; the platform gives the void type.
   */
  public PsiType getReturnType() {
    return returnTypeElement == null ? null : returnTypeElement.getType();
  }

  public PsiTypeElement getReturnTypeElement() {
    return returnTypeElement;
  }

  public PsiParameterList getParameterList() {
    return parameterList;
  }

  public PsiAnnotationMemberValue getDefaultValue() {
    return defaultValue;
  }

  public PsiMethod setDefaultValue(PsiAnnotationMemberValue defaultValue) {
    this.defaultValue = adopt(this, defaultValue);
    changed();
    return this;
  }
}
