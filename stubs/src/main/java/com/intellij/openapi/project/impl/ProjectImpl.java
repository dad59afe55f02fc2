// Stand-in for the host IDE platform API.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ComponentManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

/** A simple in-memory project with its own project services and message bus. */
public class ProjectImpl extends ComponentManagerImpl implements Project {
  private final String name;

  public ProjectImpl(String name) {
    super("projectService");
    this.name = name;
    Disposer.register(ApplicationManager.getApplication(), this);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void dispose() {
    super.dispose();
    Disposer.dispose(this);
  }
}
