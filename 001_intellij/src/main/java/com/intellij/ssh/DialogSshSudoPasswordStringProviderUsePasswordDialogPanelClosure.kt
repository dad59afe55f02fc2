package com.intellij.ssh

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.dsl.builder.Panel
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JCheckBox
import javax.swing.JPasswordField
import javax.swing.event.DocumentEvent

/**
 * The sudo password dialog's rows: a note after a rejected password, the password field (OK is
 * enabled once it holds something) and the remember checkbox.
 */
internal class DialogSshSudoPasswordStringProviderUsePasswordDialogPanelClosure(
  private val tryAgainMessage: Boolean,
  private val passwordField: AtomicReference<JPasswordField?>,
  private val dialog: AtomicReference<DialogWrapper?>,
  private val rememberCheckBox: JCheckBox,
) : (Panel) -> Unit {
  override fun invoke(panel: Panel) {
    if (tryAgainMessage) {
      panel.row { label(SshBundle.message("sudo.dialog.label.wrong.password")) }
    }
    panel.row(SshBundle.message("sudo.dialog.label.password")) {
      val field = passwordField().columns(30).component
      field.document.addDocumentListener(object : DocumentAdapter() {
        override fun textChanged(e: DocumentEvent) {
          // The dialog is looked up on every edit: while the reference is still null, typing
          // leaves OK untouched.
          dialog.get()?.setOKActionEnabled(field.password.isNotEmpty())
        }
      })
      // Stored in the shared reference so code outside this panel can reach the field.
      passwordField.set(field)
    }
    panel.row { cell(rememberCheckBox) }
  }
}
