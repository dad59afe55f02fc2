package com.intellij.javaee.model.common;

/**
 * Model element that can become invalid when the code it was built from changes.
 */
public interface CommonModelElement {
  boolean isValid();
}
