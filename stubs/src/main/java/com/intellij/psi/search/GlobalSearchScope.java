// Stand-in for the host IDE platform API.
package com.intellij.psi.search;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

/** The whole project, or one module with the libraries. */
public class GlobalSearchScope {
  private final Project project;
  private final Module module;

  private GlobalSearchScope(Project project, Module module) {
    this.project = project;
    this.module = module;
  }

  public static GlobalSearchScope allScope(Project project) {
    return new GlobalSearchScope(project, null);
  }

  public static GlobalSearchScope moduleWithDependenciesAndLibrariesScope(Module module) {
    return new GlobalSearchScope(module.getProject(), module);
  }

  public Project getProject() {
    return project;
  }

  /**
   * Only the scope's own module matches; the platform scope also takes its dependencies.
   */
  public boolean isSearchInModuleContent(Module aModule) {
    return module == null || module == aModule;
  }
}
