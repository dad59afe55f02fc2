// Stand-in for the host IDE platform API.
package com.intellij.openapi.components;

/** A component whose state the host stores; the stand-in keeps it in memory only. */
public interface PersistentStateComponent<T> {
  T getState();

  void loadState(T state);
}
