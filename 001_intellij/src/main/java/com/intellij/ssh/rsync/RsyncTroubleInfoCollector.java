/*
 * Builds the rsync section of a troubleshooting report. It writes a header line with the settings
 * title, then one "label : value" line each for the rsync options, the rsync executable path and
 * the shell path.
 */
package com.intellij.ssh.rsync;

import com.intellij.openapi.project.Project;
import com.intellij.ssh.SshBundle;
import com.intellij.troubleshooting.TroubleInfoCollector;

import org.jetbrains.annotations.NotNull;

public final class RsyncTroubleInfoCollector implements TroubleInfoCollector {
  @Override
  public @NotNull String collectInfo(@NotNull Project project) {
    // 2000 is only the initial buffer capacity; the builder grows if the text is longer.
    StringBuilder output = new StringBuilder(2000);
    collectRsyncSettings(project, output);
    return output.toString();
  }

  /**
   * Appends to a builder passed in by the caller, so this section can be embedded in a larger
   * report.
   */
  public static void collectRsyncSettings(@NotNull Project project, @NotNull StringBuilder output) {
    output.append("=====").append(SshBundle.message("configurable.RsyncConfigurable.settings")).append("=====\n");
    RsyncService instance = RsyncService.getInstance();
    appendSetting(output, SshBundle.message("rsync.settings.label.rsync.arguments"), instance.getOptions());
    appendSetting(output, SshBundle.message("rsync.settings.label.rsync.executable.path"), instance.getRsyncPath());
    appendSetting(output, SshBundle.message("rsync.settings.label.shell.executable.path"), instance.getShellPath());
  }

  private static void appendSetting(StringBuilder builder, String key, String value) {
    // A null value comes out as the text "null".
    builder.append(key).append(" : ").append(value).append("\n");
  }

  @Override
  public String toString() {
    return SshBundle.message("configurable.RsyncConfigurable.display.name");
  }
}
