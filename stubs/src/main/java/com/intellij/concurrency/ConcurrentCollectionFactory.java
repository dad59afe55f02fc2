// Stand-in for the host IDE platform API.
package com.intellij.concurrency;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ConcurrentCollectionFactory {
  private ConcurrentCollectionFactory() { }

  public static <T> Set<T> createConcurrentSet() {
    return ConcurrentHashMap.newKeySet();
  }
}
