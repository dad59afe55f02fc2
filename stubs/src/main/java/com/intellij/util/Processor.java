// Stand-in for the host IDE platform API.
package com.intellij.util;

@FunctionalInterface
public interface Processor<T> {
  /** Returns false to stop processing. */
  boolean process(T t);
}
