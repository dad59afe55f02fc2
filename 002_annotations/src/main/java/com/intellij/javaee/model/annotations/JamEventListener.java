/*
 * Callback with no arguments, called when a model event occurs.
 */
package com.intellij.javaee.model.annotations;

import java.util.EventListener;

public interface JamEventListener extends EventListener {
  public void eventOccured();
}
