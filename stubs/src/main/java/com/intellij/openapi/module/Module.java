// Stand-in for the host IDE platform API.
package com.intellij.openapi.module;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.project.Project;

public interface Module extends ComponentManager {
  Project getProject();

  String getName();
}
