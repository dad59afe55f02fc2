// Stand-in for the host IDE platform API.
package com.intellij.util.messages;

public class Topic<L> {
  private final Class<L> listenerClass;

  /**
   * This stub drops displayName; the platform Topic keeps it as its display name.
   */
  public Topic(String displayName, Class<L> listenerClass) {
    this.listenerClass = listenerClass;
  }

  public static <L> Topic<L> create(String displayName, Class<L> listenerClass) {
    return new Topic<>(displayName, listenerClass);
  }

  public Class<L> getListenerClass() {
    return listenerClass;
  }
}
