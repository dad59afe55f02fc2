// Stand-in for the host IDE platform API.
package com.intellij.execution.util;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessIOExecutorService;
import com.intellij.execution.process.ProcessOutput;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public final class ExecUtil {
  private ExecUtil() { }

  /** Runs the command, waiting at most timeoutMs (forever when negative); a process that outlives it is killed. */
  public static ProcessOutput execAndGetOutput(GeneralCommandLine commandLine, int timeoutMs) throws ExecutionException {
    Process process = commandLine.createProcess();
    try {
      process.getOutputStream().close();
      CompletableFuture<String> stdout = readAsync(process.getInputStream());
      // stderr is read so the process cannot stall on a full pipe, then dropped, unlike the
      // platform, whose ProcessOutput keeps it.
      readAsync(process.getErrorStream());
      boolean exited = true;
      if (timeoutMs < 0) process.waitFor();
      else exited = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
      if (!exited) process.destroyForcibly().waitFor();
      return new ProcessOutput(stdout.join(), process.exitValue());
    }
    catch (InterruptedException | IOException e) {
      process.destroyForcibly();
      throw new ExecutionException(e);
    }
  }

  /** The first line of the command's stdout, or null when it printed none or failed. */
  public static String execAndReadLine(GeneralCommandLine commandLine) {
    try {
      Process process = commandLine.createProcess();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
        return reader.readLine();
      }
      finally {
        process.destroy();
      }
    }
    catch (ExecutionException | IOException e) {
      return null;
    }
  }

  private static CompletableFuture<String> readAsync(InputStream stream) {
    return CompletableFuture.supplyAsync(() -> {
      try (stream) {
        return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
      }
      catch (IOException e) {
        return "";
      }
    }, ProcessIOExecutorService.INSTANCE);
  }
}
