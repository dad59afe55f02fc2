// Stand-in for the host IDE platform API.
package com.intellij.util;

import java.util.Map;

/** The environment of this process. */
public final class EnvironmentUtil {
  private EnvironmentUtil() { }

  /**
   * Only this process's environment; the IDE may add the login shell's variables.
   */
  public static Map<String, String> getEnvironmentMap() {
    return System.getenv();
  }

  public static String getValue(String name) {
    return System.getenv(name);
  }
}
