// Stand-in for the host IDE platform API.
package com.intellij.openapi.application;

public final class ApplicationInfo {
  private static final ApplicationInfo INSTANCE = new ApplicationInfo();

  public static ApplicationInfo getInstance() {
    return INSTANCE;
  }

  public String getBuild() {
    return "1.0";
  }
}
