// Stand-in for the host IDE platform API.
package com.intellij.openapi.module.impl;

import com.intellij.openapi.components.ServiceContainer;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.MessageBus;

/** A module of an in-memory project, with its own module services; disposed with the project. */
public class ModuleImpl implements Module {
  private final String name;
  private final Project project;
  private final ServiceContainer services = new ServiceContainer(this, "moduleService");
  private final MessageBus messageBus = new MessageBus();
  private volatile boolean disposed;

  public ModuleImpl(String name, Project project) {
    this.name = name;
    this.project = project;
    Disposer.register(this, messageBus);
    Disposer.register(project, this);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Project getProject() {
    return project;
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

  @Override
  public String toString() {
    return "Module " + name;
  }
}
