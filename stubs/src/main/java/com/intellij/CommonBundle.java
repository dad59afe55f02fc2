// Stand-in for the host IDE platform API.
package com.intellij;

public final class CommonBundle {
  private CommonBundle() { }

  public static String getOkButtonText() {
    return "OK";
  }

  public static String getCancelButtonText() {
    return "Cancel";
  }
}
