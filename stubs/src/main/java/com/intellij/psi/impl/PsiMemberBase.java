// Stand-in for the host IDE platform API.
package com.intellij.psi.impl;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiModifierList;

/** A named member with its modifier list. */
public abstract class PsiMemberBase extends PsiElementBase implements PsiMember {
  private final String name;
  private final PsiModifierList modifierList = adopt(this, new PsiModifierList());

  protected PsiMemberBase(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public PsiModifierList getModifierList() {
    return modifierList;
  }

  @Override
  public PsiClass getContainingClass() {
    return getParent() instanceof PsiClass ? (PsiClass)getParent() : null;
  }

  /**
   * Only the name; a platform member's text is its whole declaration.
   */
  @Override
  public String getText() {
    return name;
  }
}
