// Stand-in for the host IDE platform API.
package com.intellij.openapi.application;

public final class ApplicationNamesInfo {
  private static final ApplicationNamesInfo INSTANCE = new ApplicationNamesInfo();

  public static ApplicationNamesInfo getInstance() {
    return INSTANCE;
  }

  public String getProductName() {
    // These are fixed names, while the platform reports the running product.
    return "Host";
  }

  public String getFullProductNameWithEdition() {
    return "Host IDE";
  }
}
