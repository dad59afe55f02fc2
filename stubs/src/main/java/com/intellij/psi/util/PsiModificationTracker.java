// Stand-in for the host IDE platform API.
package com.intellij.psi.util;

import com.intellij.openapi.util.ModificationTracker;

import java.util.concurrent.atomic.AtomicLong;

/** Ticks on every change of the project's PSI. */
public class PsiModificationTracker implements ModificationTracker {
  private final AtomicLong count = new AtomicLong();

  public void incCounter() {
    count.incrementAndGet();
  }

  @Override
  public long getModificationCount() {
    return count.get();
  }

  public long getOutOfCodeBlockModificationCount() {
    return count.get();
  }
}
