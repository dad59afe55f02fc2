// Stand-in for the host IDE platform API.
package com.intellij.execution.process;

/**
 * Unlike the platform class, keeps no stderr and no timeout or cancel flag.
 */
public class ProcessOutput {
  private final String stdout;
  private final int exitCode;

  public ProcessOutput(String stdout, int exitCode) {
    this.stdout = stdout;
    this.exitCode = exitCode;
  }

  public String getStdout() {
    return stdout;
  }

  public int getExitCode() {
    return exitCode;
  }
}
