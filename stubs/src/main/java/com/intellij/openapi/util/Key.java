// Stand-in for the host IDE platform API.
package com.intellij.openapi.util;

public class Key<T> {
  /**
   * Name is ignored; the platform keeps it as toString.
   */
  public Key(String name) { }

  public static <T> Key<T> create(String name) {
    return new Key<>(name);
  }
}
