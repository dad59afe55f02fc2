package com.intellij.ssh.ui

import com.intellij.openapi.application.ApplicationManager

/** What the host's UI allows the password prompt to do; a host may register another implementation. */
open class SshUiExtensions {
  /**
   * When false, the login dialog has no button to ignore the login until restart.
   */
  open fun allowIgnoreLoginUntilRestart(): Boolean = true

  /**
   * A headless application shows no balloons.
   */
  open fun doesSupportShowingBalloons(): Boolean = !ApplicationManager.getApplication().isHeadlessEnvironment
}
