/*
 * Marker type joining the common model element and annotation element contracts.
 */
package com.intellij.javaee.model.annotations;

import com.intellij.javaee.model.common.CommonModelElement;

public interface JamElement extends CommonModelElement, AnnotationElement {
}
