// Stand-in for the host IDE platform API.
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

/** Opens a settings page; the plain stand-in has no settings pages and names the one asked for. */
public class ShowSettingsUtil {
  private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

  public static ShowSettingsUtil getInstance() {
    return INSTANCE;
  }

  public <T> void showSettingsDialog(Project project, Class<T> configurableClass) {
    Messages.showInfoMessage(null, configurableClass.getSimpleName(), "Settings of " + project.getName());
  }

  public void showSettingsDialog(Project project, String nameToSelect) {
    Messages.showInfoMessage(null, nameToSelect, "Settings");
  }
}
