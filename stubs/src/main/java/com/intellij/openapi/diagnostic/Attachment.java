// Stand-in for the host IDE platform API.
package com.intellij.openapi.diagnostic;

public class Attachment {
  private final String path;
  private final String displayText;

  public Attachment(String path, String content) {
    this.path = path;
    this.displayText = content;
  }

  public String getPath() {
    return path;
  }

  public String getDisplayText() {
    return displayText;
  }
}
