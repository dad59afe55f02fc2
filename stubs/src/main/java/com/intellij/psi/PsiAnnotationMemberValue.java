// Stand-in for the host IDE platform API.
package com.intellij.psi;

public interface PsiAnnotationMemberValue extends PsiElement {
}
