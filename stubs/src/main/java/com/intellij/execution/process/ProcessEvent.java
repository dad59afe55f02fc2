// Stand-in for the host IDE platform API.
package com.intellij.execution.process;

import java.util.EventObject;

public class ProcessEvent extends EventObject {
  private final String text;
  private final int exitCode;

  public ProcessEvent(Object source, String text, int exitCode) {
    super(source);
    this.text = text;
    this.exitCode = exitCode;
  }

  public String getText() {
    return text;
  }

  public int getExitCode() {
    return exitCode;
  }
}
