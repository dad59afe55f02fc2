// Stand-in for the host IDE platform API.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

/** A window that shows a project. */
public interface IdeFrame {
  Project getProject();
}
