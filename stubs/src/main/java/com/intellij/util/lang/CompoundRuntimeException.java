// Stand-in for the host IDE platform API.
package com.intellij.util.lang;

import java.util.List;

/** Several exceptions thrown as one. */
public class CompoundRuntimeException extends RuntimeException {
  public CompoundRuntimeException(List<? extends Throwable> exceptions) {
    super(exceptions.toString(), exceptions.isEmpty() ? null : exceptions.get(0));
    for (int i = 1; i < exceptions.size(); i++) addSuppressed(exceptions.get(i));
  }

  /** Throws nothing for an empty list, the exception itself for one (wrapped if checked), else a compound one. */
  public static void throwIfNotEmpty(List<? extends Throwable> exceptions) {
    if (exceptions.isEmpty()) return;
    if (exceptions.size() == 1) {
      Throwable t = exceptions.get(0);
      if (t instanceof RuntimeException) throw (RuntimeException)t;
      if (t instanceof Error) throw (Error)t;
    }
    throw new CompoundRuntimeException(exceptions);
  }
}
