// Stand-in for the host IDE platform API.
package com.intellij.util;

/** Search results, fed to a processor. */
@FunctionalInterface
public interface Query<Result> {
  /** Returns false when the processor stopped the walk. */
  boolean forEach(Processor<? super Result> consumer);
}
