// Stand-in for the host IDE platform API.
package com.intellij.openapi.application;

public final class ModalityState {
  private static final ModalityState ANY = new ModalityState();

  private ModalityState() { }

  public static ModalityState any() {
    return ANY;
  }

  /**
   * This is the same object as any() here, unlike the platform, where the two differ.
   */
  public static ModalityState defaultModalityState() {
    return ANY;
  }
}
