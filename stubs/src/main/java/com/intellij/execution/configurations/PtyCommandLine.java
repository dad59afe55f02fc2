// Stand-in for the host IDE platform API.
package com.intellij.execution.configurations;

/** Runs like a GeneralCommandLine: the stand-in has no terminal emulation. */
public class PtyCommandLine extends GeneralCommandLine {
  public PtyCommandLine(GeneralCommandLine original) {
    super(original);
  }

  /**
   * The argument is ignored here, unlike the platform, which stores it.
   */
  public PtyCommandLine withConsoleMode(boolean consoleMode) {
    return this;
  }
}
