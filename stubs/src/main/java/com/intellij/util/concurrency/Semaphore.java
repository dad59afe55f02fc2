// Stand-in for the host IDE platform API.
package com.intellij.util.concurrency;

/** A counter that {@link #waitFor} waits to reach zero: {@link #down} raises it, {@link #up} lowers it. */
public final class Semaphore {
  private int count;

  public synchronized void down() {
    count++;
  }

  public synchronized void up() {
    if (count == 0) throw new IllegalStateException("Released more often than acquired");
    if (--count == 0) notifyAll();
  }

  /** Returns whether the count reached zero within the timeout. */
  public synchronized boolean waitFor(long timeoutMs) {
    long deadline = System.currentTimeMillis() + timeoutMs;
    while (count > 0) {
      long left = deadline - System.currentTimeMillis();
      if (left <= 0) return false;
      try {
        wait(left);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return true;
  }
}
