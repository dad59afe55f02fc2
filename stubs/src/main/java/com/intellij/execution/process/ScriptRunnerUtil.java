// Stand-in for the host IDE platform API.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.util.ExecUtil;

public final class ScriptRunnerUtil {
  private ScriptRunnerUtil() { }

  /** Runs the command to its end and gives its stdout and stderr together. */
  public static String getProcessOutput(GeneralCommandLine commandLine) throws ExecutionException {
    ProcessOutput output = ExecUtil.execAndGetOutput(commandLine.withRedirectErrorStream(true), -1);
    return output.getStdout();
  }
}
