// Stand-in for the host IDE platform API.
package com.intellij.psi.util;

import java.util.concurrent.atomic.AtomicLong;

/** Ticks on every change of the project's PSI. */
public class PsiModificationTracker {
  private final AtomicLong count = new AtomicLong();

  public void incCounter() {
    count.incrementAndGet();
  }

  public long getOutOfCodeBlockModificationCount() {
    return count.get();
  }
}
