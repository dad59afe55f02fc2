// Stand-in for the host IDE platform API.
package com.intellij.execution.process;

public class ProcessOutput {
  private final String stdout;
  private final String stderr;
  private final int exitCode;
  private final boolean timeout;

  public ProcessOutput(String stdout, String stderr, int exitCode, boolean timeout) {
    this.stdout = stdout;
    this.stderr = stderr;
    this.exitCode = exitCode;
    this.timeout = timeout;
  }

  public String getStdout() {
    return stdout;
  }

  public String getStderr() {
    return stderr;
  }

  public int getExitCode() {
    return exitCode;
  }

  public boolean isTimeout() {
    return timeout;
  }
}
