// Stand-in for the host IDE platform API.
package com.intellij.openapi.components;

import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.MessageBus;

/** Services of one level (application, project or module) and a message bus of its own. */
public abstract class ComponentManagerImpl implements ComponentManager {
  private final ServiceContainer services;
  private final MessageBus messageBus = new MessageBus();
  private volatile boolean disposed;

  protected ComponentManagerImpl(String serviceTag) {
    services = new ServiceContainer(this, serviceTag);
    Disposer.register(this, messageBus);
  }

  @Override
  public <T> T getService(Class<T> serviceClass) {
    return services.getService(serviceClass);
  }

  @Override
  public MessageBus getMessageBus() {
    return messageBus;
  }

  @Override
  public boolean isDisposed() {
    return disposed;
  }

  @Override
  public void dispose() {
    disposed = true;
  }
}
