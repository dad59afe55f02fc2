// Stand-in for the host IDE platform API.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Starts the process at once; after startNotify its output goes to the listeners from reader threads. */
public class KillableProcessHandler {
  private final Process process;
  private final String commandLine;
  private final List<ProcessListener> listeners = new CopyOnWriteArrayList<>();
  private final CompletableFuture<Integer> terminated = new CompletableFuture<>();

  public KillableProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
    this.commandLine = commandLine.getCommandLineString();
    this.process = commandLine.createProcess();
  }

  public void addProcessListener(ProcessListener listener, Disposable parentDisposable) {
    listeners.add(listener);
    Disposer.register(parentDisposable, () -> listeners.remove(listener));
  }

  public void startNotify() {
    CompletableFuture<Void> out = CompletableFuture.runAsync(() -> read(process.getInputStream(), ProcessOutputType.STDOUT),
                                                             ProcessIOExecutorService.INSTANCE);
    CompletableFuture<Void> err = CompletableFuture.runAsync(() -> read(process.getErrorStream(), ProcessOutputType.STDERR),
                                                             ProcessIOExecutorService.INSTANCE);
    // Listeners get only text here, never the start or termination events the platform handler
    // sends. The exit code is set only once both streams are closed and the process has exited.
    CompletableFuture.allOf(out, err).thenCompose(v -> process.onExit()).thenAccept(p -> terminated.complete(p.exitValue()));
  }

  private void read(InputStream stream, ProcessOutputType type) {
    char[] buffer = new char[8192];
    // Always decodes UTF-8, where the platform handler uses the command line's charset.
    try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
      int n;
      while ((n = reader.read(buffer)) > 0) {
        String text = new String(buffer, 0, n);
        for (ProcessListener listener : listeners) listener.onTextAvailable(new ProcessEvent(this, text), type);
      }
    }
    catch (IOException ignored) {
    }
  }

  /** Waits for the process and its output to end; false when the time ran out. */
  public boolean waitFor(long timeoutMs) {
    try {
      terminated.get(timeoutMs, TimeUnit.MILLISECONDS);
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  /** The exit code once the process and its output have ended, else null. */
  public Integer getExitCode() {
    return terminated.getNow(null);
  }

  public void killProcess() {
    process.destroyForcibly();
  }

  public String getCommandLine() {
    return commandLine;
  }
}
