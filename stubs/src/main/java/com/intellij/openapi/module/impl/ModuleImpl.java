// Stand-in for the host IDE platform API.
package com.intellij.openapi.module.impl;

import com.intellij.openapi.components.ComponentManagerImpl;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

/** A module of an in-memory project, with its own module services; disposed with the project. */
public class ModuleImpl extends ComponentManagerImpl implements Module {
  private final String name;
  private final Project project;

  public ModuleImpl(String name, Project project) {
    super("moduleService");
    this.name = name;
    this.project = project;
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
}
