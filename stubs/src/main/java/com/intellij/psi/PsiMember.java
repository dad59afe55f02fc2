// Stand-in for the host IDE platform API.
package com.intellij.psi;

public interface PsiMember extends PsiModifierListOwner {
  PsiClass getContainingClass();
}
