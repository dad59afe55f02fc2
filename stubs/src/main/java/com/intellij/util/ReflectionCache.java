// Stand-in for the host IDE platform API.
package com.intellij.util;

public final class ReflectionCache {
  private ReflectionCache() { }

  public static boolean isAssignable(Class<?> ancestor, Class<?> descendant) {
    return ancestor.isAssignableFrom(descendant);
  }
}
