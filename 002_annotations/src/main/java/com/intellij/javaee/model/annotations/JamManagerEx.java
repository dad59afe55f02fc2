/*
 * Extension of JamManager; getInstance casts the project's JamManager service, which fails unless
 * that service extends this class.
 */
package com.intellij.javaee.model.annotations;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

public abstract class JamManagerEx extends JamManager {
  public static JamManagerEx getInstance(final Project project) {
    return (JamManagerEx)ServiceManager.getService(project, JamManager.class);
  }

  public abstract boolean setHandleEvents(boolean value);
}
