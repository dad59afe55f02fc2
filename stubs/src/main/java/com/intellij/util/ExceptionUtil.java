// Stand-in for the host IDE platform API.
package com.intellij.util;

public final class ExceptionUtil {
  private ExceptionUtil() { }

  /** Whether the throwable or one of its causes is an instance of the class. */
  public static boolean causedBy(Throwable e, Class<?> causeClass) {
    for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
      if (causeClass.isInstance(t)) return true;
    }
    return false;
  }

  /** Throws the throwable itself when it is unchecked, else wrapped in a RuntimeException. */
  public static void rethrow(Throwable t) {
    if (t instanceof RuntimeException) throw (RuntimeException)t;
    if (t instanceof Error) throw (Error)t;
    throw new RuntimeException(t);
  }
}
