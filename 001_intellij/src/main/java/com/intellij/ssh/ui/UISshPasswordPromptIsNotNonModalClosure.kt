package com.intellij.ssh.ui

import java.awt.Dialog
import java.awt.Window

// Whether a modal dialog is showing, so that a notification could not be acted on and the dialog is shown at once.
internal object UISshPasswordPromptIsNotNonModalClosure : () -> Boolean {
  /**
   * isShowing leaves out modal dialogs that exist but are hidden.
   */
  override fun invoke(): Boolean = Window.getWindows().any { it is Dialog && it.isModal && it.isShowing }
}
