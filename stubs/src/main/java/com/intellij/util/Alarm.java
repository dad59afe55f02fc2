// Stand-in for the host IDE platform API.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.SwingUtilities;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Runs delayed requests on a pooled thread or on the Swing thread until its parent is disposed. */
public class Alarm implements Disposable {
  public enum ThreadToUse { SWING_THREAD, POOLED_THREAD }

  private static final ScheduledExecutorService TIMER = Executors.newScheduledThreadPool(1, r -> {
    Thread thread = new Thread(r, "Alarm pool");
    thread.setDaemon(true);
    return thread;
  });

  private final ThreadToUse threadToUse;
  private final List<Future<?>> requests = new ArrayList<>();
  private volatile boolean disposed;

  public Alarm(ThreadToUse threadToUse, Disposable parentDisposable) {
    this.threadToUse = threadToUse;
    Disposer.register(parentDisposable, this);
  }

  public synchronized void addRequest(Runnable request, int delayMillis) {
    if (disposed) return;
    Runnable task = threadToUse == ThreadToUse.SWING_THREAD ? () -> SwingUtilities.invokeLater(request)
                                                            : () -> CompletableFuture.runAsync(request);
    requests.removeIf(Future::isDone);
    requests.add(TIMER.schedule(() -> { if (!disposed) task.run(); }, delayMillis, TimeUnit.MILLISECONDS));
  }

  public synchronized int cancelAllRequests() {
    int count = 0;
    for (Future<?> request : requests) {
      if (request.cancel(false)) count++;
    }
    requests.clear();
    return count;
  }

  @Override
  public void dispose() {
    disposed = true;
    cancelAllRequests();
  }
}
