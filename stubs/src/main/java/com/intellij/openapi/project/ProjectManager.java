// Stand-in for the host IDE platform API.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.impl.ProjectImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Application service holding the default project and the projects opened through {@link #openProject}. */
@Service
public class ProjectManager {
  private final List<Project> openProjects = new CopyOnWriteArrayList<>();
  private Project defaultProject;

  public static ProjectManager getInstance() {
    return ApplicationManager.getApplication().getService(ProjectManager.class);
  }

  public synchronized Project getDefaultProject() {
    if (defaultProject == null) defaultProject = new ProjectImpl("Default");
    return defaultProject;
  }

  public Project[] getOpenProjects() {
    openProjects.removeIf(Project::isDisposed);
    return openProjects.toArray(new Project[0]);
  }

  /** Creates an in-memory project and counts it as open until it is disposed. */
  public Project openProject(String name) {
    Project project = new ProjectImpl(name);
    openProjects.add(project);
    return project;
  }
}
