// Stand-in for the host IDE platform API.
package com.intellij.execution.process;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Unbounded pool of daemon threads for blocking process and socket I/O. */
public final class ProcessIOExecutorService extends ThreadPoolExecutor {
  public static final ProcessIOExecutorService INSTANCE = new ProcessIOExecutorService();
  private static final AtomicInteger COUNTER = new AtomicInteger();

  private ProcessIOExecutorService() {
    super(0, Integer.MAX_VALUE, 1, TimeUnit.MINUTES, new SynchronousQueue<>(), r -> {
      Thread thread = new Thread(r, "I/O pool " + COUNTER.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    });
  }
}
