// Stand-in for the host IDE platform API.
package com.intellij.openapi.wm;

import java.awt.Component;

public final class IdeFocusManager {
  private static final IdeFocusManager INSTANCE = new IdeFocusManager();

  public static IdeFocusManager getGlobalInstance() {
    return INSTANCE;
  }

  /**
   * Ignores forced, which the platform honors.
   */
  public void requestFocus(Component component, boolean forced) {
    component.requestFocusInWindow();
  }
}
