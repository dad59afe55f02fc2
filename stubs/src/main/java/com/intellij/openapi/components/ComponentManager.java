// Stand-in for the host IDE platform API.
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.util.messages.MessageBus;

public interface ComponentManager extends Disposable {
  <T> T getService(Class<T> serviceClass);

  default <T> T getComponent(Class<T> componentClass) {
    return getService(componentClass);
  }

  MessageBus getMessageBus();

  boolean isDisposed();
}
