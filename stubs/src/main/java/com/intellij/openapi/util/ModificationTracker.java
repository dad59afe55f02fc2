// Stand-in for the host IDE platform API.
package com.intellij.openapi.util;

public interface ModificationTracker {
  long getModificationCount();
}
