// Stand-in for the host IDE platform API.
package com.intellij.openapi.wm.ex;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

public class WindowManagerEx {
  private static final WindowManagerEx INSTANCE = new WindowManagerEx();

  public static WindowManagerEx getInstanceEx() {
    return INSTANCE;
  }

  public Component getMostRecentFocusedWindow() {
    // Only the active window; the platform remembers.
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
  }
}
