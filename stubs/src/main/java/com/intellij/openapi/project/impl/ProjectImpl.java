// Stand-in for the host IDE platform API.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceContainer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.MessageBus;

/** A simple in-memory project with its own project services and message bus. */
public class ProjectImpl implements Project {
  private final String name;
  private final boolean isDefault;
  private final ServiceContainer services = new ServiceContainer(this, "projectService");
  private final MessageBus messageBus = new MessageBus();
  private volatile boolean disposed;

  public ProjectImpl(String name, boolean isDefault) {
    this.name = name;
    this.isDefault = isDefault;
    Disposer.register(this, messageBus);
    Disposer.register(ApplicationManager.getApplication(), this);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean isDefault() {
    return isDefault;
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
    Disposer.dispose(this);
  }

  @Override
  public String toString() {
    return "Project " + name;
  }
}
