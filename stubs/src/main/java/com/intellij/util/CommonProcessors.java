// Stand-in for the host IDE platform API.
package com.intellij.util;

import java.util.Collection;

public final class CommonProcessors {
  private CommonProcessors() { }

  public static class CollectProcessor<T> implements Processor<T> {
    private final Collection<T> collection;

    public CollectProcessor(Collection<T> collection) {
      this.collection = collection;
    }

    @Override
    public boolean process(T t) {
      collection.add(t);
      return true;
    }
  }
}
