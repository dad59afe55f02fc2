package com.intellij.javaee.model.annotations;

import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.xml.GenericValue;

import org.jetbrains.annotations.Nullable;

/**
 * A value read from an annotation, with the annotation it came from and the element that defines
 * it (the attribute value), either of which may be null.
 */
public class AnnotationGenericValue<T> implements GenericValue<T> {
  /**
   * Shared raw instance whose value, annotation and defining element are all null.
   */
  public static final AnnotationGenericValue NULL = new AnnotationGenericValue<Object>(null, null, null);

  private T myValue;
  private final PsiAnnotation myAnnotation;
  private final PsiElement myDefiningElement;
  private String myStringValue;
  /**
   * Set only by getLazyInstance and dropped after its single run.
   */
  private Function<String, T> myConverter;

  private AnnotationGenericValue(@Nullable T value, @Nullable PsiAnnotation annotation, @Nullable PsiElement definingElement) {
    myValue = value;
    myAnnotation = annotation;
    myDefiningElement = definingElement;
  }

  public static <T> AnnotationGenericValue<T> getInstance(@Nullable T value, @Nullable PsiAnnotation annotation, @Nullable PsiElement definingElement) {
    return new AnnotationGenericValue<T>(value, annotation, definingElement);
  }

  /**
   * The converter runs on the string value at the first getValue call; a null string gives null.
   */
  public static <T> AnnotationGenericValue<T> getLazyInstance(@Nullable String stringValue, @Nullable PsiAnnotation annotation,
                                                              @Nullable PsiElement definingElement, Function<String, T> converter) {
    final AnnotationGenericValue<T> value = new AnnotationGenericValue<T>(null, annotation, definingElement);
    value.myStringValue = stringValue;
    value.myConverter = converter;
    return value;
  }

  @Nullable
  public T getValue() {
    if (myConverter != null) {
      // The converter runs once. Its result, null included, is kept, so later calls return it
      // without converting again. A null string gives null without calling it.
      myValue = myStringValue == null ? null : myConverter.fun(myStringValue);
      myConverter = null;
    }
    return myValue;
  }

  @Nullable
  public PsiAnnotation getIdentifyingAnnotation() {
    return myAnnotation;
  }

  @Nullable
  public PsiElement getDefiningElement() {
    return myDefiningElement;
  }
}
