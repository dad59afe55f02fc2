// Stand-in for the host IDE platform API.
package com.intellij.util.xml;

public interface GenericValue<T> {
  T getValue();
}
