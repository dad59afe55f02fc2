// Stand-in for the host IDE platform API.
package com.intellij.util;

public final class SystemProperties {
  private SystemProperties() { }

  public static String getUserHome() {
    return System.getProperty("user.home");
  }

  public static String getUserName() {
    return System.getProperty("user.name");
  }

  /** Sets the property, or clears it when the value is null; returns the previous value. */
  public static String setProperty(String key, String value) {
    return value == null ? System.clearProperty(key) : System.setProperty(key, value);
  }
}
