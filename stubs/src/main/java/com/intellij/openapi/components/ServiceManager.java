// Stand-in for the host IDE platform API.
package com.intellij.openapi.components;

import com.intellij.openapi.project.Project;

public final class ServiceManager {
  private ServiceManager() { }

  public static <T> T getService(Project project, Class<T> serviceClass) {
    return project.getService(serviceClass);
  }
}
