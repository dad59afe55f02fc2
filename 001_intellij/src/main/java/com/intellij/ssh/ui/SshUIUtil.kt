package com.intellij.ssh.ui

import com.intellij.openapi.options.ShowSettingsUtil

object SshUIUtil {
  /** Opens the host's settings at the page of saved SSH configurations. */
  fun manageSshConfiguration() {
    // The name must match the settings page's display name; a null project opens the
    // application-level settings.
    ShowSettingsUtil.getInstance().showSettingsDialog(null, "SSH Configurations")
  }
}
