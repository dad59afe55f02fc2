// Stand-in for the host IDE platform API.
package com.intellij.util.concurrency;

import javax.swing.SwingUtilities;

public final class ThreadingAssertions {
  private ThreadingAssertions() { }

  public static void assertEventDispatchThread() {
    if (!SwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("Access is allowed from the event dispatch thread only, not from " + Thread.currentThread());
    }
  }
}
