// Stand-in for the host IDE platform API.
package com.intellij.execution.configurations;

/** Runs like a GeneralCommandLine: the stand-in has no terminal emulation. */
public class PtyCommandLine extends GeneralCommandLine {
  private boolean consoleMode = true;

  public PtyCommandLine(GeneralCommandLine original) {
    super(original);
  }

  public PtyCommandLine withConsoleMode(boolean consoleMode) {
    this.consoleMode = consoleMode;
    return this;
  }

  public boolean isConsoleMode() {
    return consoleMode;
  }
}
