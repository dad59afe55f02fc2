// Stand-in for the host IDE platform API.
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}
