/*
 * Top element of a model, which is also a Disposable.
 */
package com.intellij.javaee.model.annotations;

import com.intellij.openapi.Disposable;

public interface JamRootElement extends JamElement, Disposable {
}
