package com.intellij.ssh.ui

import com.intellij.openapi.extensions.ExtensionPointName
import javax.swing.JComponent

/** Adds a row of its own at the top of the connection-parameters form. */
interface SshConnectionConfigFormExtension {
  fun createComponent(): JComponent

  companion object {
    /**
     * Implementations registered under this name each get a row made from their createComponent()
     * result.
     */
    @JvmField
    val EP_SETTINGS: ExtensionPointName<SshConnectionConfigFormExtension> =
      ExtensionPointName.create("com.intellij.ssh.connectionConfigFormExtension")
  }
}
