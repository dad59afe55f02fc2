package com.intellij.javaee.model.annotations;

import com.intellij.psi.PsiAnnotation;

import org.jetbrains.annotations.Nullable;

/**
 * Element identified by one annotation of the code.
 */
public interface AnnotationElement {
  /**
   * Null when no annotation identifies the element.
   */
  @Nullable
  PsiAnnotation getIdentifyingAnnotation();
}
