package com.intellij.ssh;

import org.jetbrains.annotations.NotNull;

/**
 * The local X display that X11 forwarding relays to: the {@code DISPLAY} environment variable, empty when there is none.
 */
public class X11DisplayNameGetter {
  /**
   * Stateless; the variable is read anew on every call.
   */
  private static final X11DisplayNameGetter INSTANCE = new X11DisplayNameGetter();

  public static @NotNull X11DisplayNameGetter getInstance() {
    return INSTANCE;
  }

  public @NotNull String getDisplay() {
    String display = System.getenv("DISPLAY");
    // Empty rather than null, so callers test for an empty string.
    return display != null ? display : "";
  }
}
