// Stand-in for the host IDE platform API.
package com.intellij.ui;

import com.intellij.openapi.project.Project;

import java.awt.Toolkit;

/** Asks for the user's attention; the plain stand-in just beeps. */
public class AppIcon {
  private static final AppIcon INSTANCE = new AppIcon();

  public static AppIcon getInstance() {
    return INSTANCE;
  }

  public void requestAttention(Project project, boolean critical) {
    if (critical && !java.awt.GraphicsEnvironment.isHeadless()) Toolkit.getDefaultToolkit().beep();
  }
}
