/*
 * Model element bound to a PSI member, with navigation to its parent, root and next element,
 * invalidation, and editing of the member's annotations.
 */
package com.intellij.javaee.model.annotations;

import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiMember;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.Nullable;

public interface JamMemberElement<T extends PsiMember> extends JamElement {
  T getPsiMember();

  <V extends JamElement> V getParent();
  <V extends JamRootElement> V getRoot();
  /**
   * May return null when no element of the requested type is found.
   */
  @Nullable <V extends JamElement> V getParentOfType(Class<V> typeClass, boolean strict);

  void invalidate();

  @Nullable
  JamMemberElement<? extends PsiMember> getNextElement();

  PsiAnnotation addAnnotation(PsiAnnotation annotation) throws IncorrectOperationException;

  void removeAnnotation(final String name) throws IncorrectOperationException;

  void setAnnotationParameter(PsiAnnotation annotation, String name, String value) throws IncorrectOperationException;
}
