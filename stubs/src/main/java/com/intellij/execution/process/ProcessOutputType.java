// Stand-in for the host IDE platform API.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public final class ProcessOutputType extends Key<Object> {
  public static final ProcessOutputType STDOUT = new ProcessOutputType("stdout");
  public static final ProcessOutputType STDERR = new ProcessOutputType("stderr");

  private ProcessOutputType(String name) {
    super(name);
  }

  /**
   * Matches STDOUT itself only, unlike the platform, which also accepts output types based on it.
   */
  public static boolean isStdout(Key<?> key) {
    return key == STDOUT;
  }

  public static boolean isStderr(Key<?> key) {
    return key == STDERR;
  }
}
