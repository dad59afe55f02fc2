package com.intellij.javaee.model.annotations;

import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiModifierListOwner;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

/**
 * Element that stays valid until invalidated and initializes itself once, on first use.
 */
public abstract class BaseJamElement implements JamElement {
  private boolean myValid = true;
  private boolean myInitialized;

  public boolean isValid() {
    return myValid;
  }

  public void invalidate() {
    myValid = false;
  }

  /**
   * Runs doInitialize once while the element is valid; returns whether it has been initialized.
   */
  protected boolean checkInitialized() {
    // The flag is set before doInitialize, so a call made from inside it returns true without
    // running it again. An invalidated element is never initialized and returns false.
    if (!myInitialized && myValid) {
      myInitialized = true;
      doInitialize();
    }
    return myInitialized;
  }

  protected void doInitialize() {
  }

  @Nullable
  protected static PsiAnnotation findAnnotation(PsiModifierListOwner owner, @NonNls String annotationName) {
    final PsiModifierList modifierList = owner.getModifierList();
    // An owner without a modifier list gives null.
    return modifierList == null ? null : modifierList.findAnnotation(annotationName);
  }
}
