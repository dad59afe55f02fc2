// Stand-in for the host IDE platform API.
package com.intellij.util;

@FunctionalInterface
public interface Function<Param, Result> {
  @SuppressWarnings("rawtypes")
  Function ID = o -> o;

  Result fun(Param param);
}
