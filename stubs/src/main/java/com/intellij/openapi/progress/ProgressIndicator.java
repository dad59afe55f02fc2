// Stand-in for the host IDE platform API.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  void cancel();

  boolean isCanceled();

  void checkCanceled();

  String getText();

  void setText(String text);
}
