/*
 * Supplies a sudo password for an SSH target. It first looks in the password safe under a service
 * name derived from the target string. If nothing usable is stored, it shows a modal dialog on the
 * UI thread and saves the answer. Every constructor reduces to that target string, so lookup,
 * storage and clearing all use the same key. previousPasswordWasWrong removes the stored entry so
 * that the next provide call prompts again.
 */
package com.intellij.ssh

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.RememberCheckBoxState
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.Ref
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ui.AppIcon
import com.intellij.ui.components.dialog
import com.intellij.ui.dsl.builder.panel
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JPasswordField

class DialogSshSudoPasswordStringProvider @JvmOverloads constructor(
  private val sshPath: String,
  val modalityState: ModalityState = ModalityState.defaultModalityState(),
) : PasswordStringProvider {
  /**
   * Providers built for the same user, host and port share this key, so they also share the saved
   * password.
   */
  private val serviceName: @NlsSafe String = "IDEA sudo for $sshPath"

  @JvmOverloads
  constructor(remoteCredentials: RemoteCredentials, modalityState: ModalityState = ModalityState.defaultModalityState()) : this(
    remoteCredentials.host,
    remoteCredentials.port,
    remoteCredentials.userName.toString(),
    modalityState
  )

  @JvmOverloads
  constructor(sshConfig: SshConfig, modalityState: ModalityState = ModalityState.defaultModalityState()) : this(
    sshConfig.host,
    sshConfig.port,
    sshConfig.username,
    modalityState
  )

  private constructor(host: String, port: Int, username: String, modalityState: ModalityState) : this(
    "ssh://${username}@${if (port != 22) "$host:$port" else host}",
    modalityState
  )

  override fun provide(tellThatPreviousPasswordWasWrong: Boolean): String? {
    // A stored empty password counts as absent, so the dialog is shown instead.
    PasswordSafe.instance.get(CredentialAttributes(serviceName, isPasswordMemoryOnly = false))?.getPasswordAsString()?.takeIf { it.isNotEmpty() }?.let {
      return it
    }

    usePasswordDialog(tellThatPreviousPasswordWasWrong)?.let { (password, remember) ->
      val credentials = Credentials(serviceName, password)
      // An unchecked remember box stores the password as memory-only; a checked one stores it
      // persistently.
      PasswordSafe.instance.set(CredentialAttributes(serviceName, isPasswordMemoryOnly = !remember), credentials)
      return credentials.password.toString()
    }

    // Reached when the dialog is cancelled.
    return null
  }

  override fun previousPasswordWasWrong() {
    // Setting null removes the entry for this service name.
    PasswordSafe.instance.set(CredentialAttributes(serviceName), null)
  }

  private data class PasswordDialogResult(val password: CharArray, val remember: Boolean)

  private fun usePasswordDialog(tryAgainMessage: Boolean): PasswordDialogResult? {
    val dataRef = Ref.create<PasswordDialogResult?>()

    /**
     * invokeAndWait blocks the caller until the dialog closes under the given modality state, and
     * dataRef carries the result back out.
     */
    ApplicationManager.getApplication().invokeAndWait(
      {
        // These holders are passed to the panel closure. The password field must be filled in
        // before OK is pressed, or the lookup below throws.
        val dialog = AtomicReference<DialogWrapper?>()
        val passwordField = AtomicReference<JPasswordField?>()

        val rememberCheckBox = RememberCheckBoxState.createCheckBox(SshBundle.message("password.dialog.remember.tooltip"))
        val dialogPanel = panel(
          DialogSshSudoPasswordStringProviderUsePasswordDialogPanelClosure(tryAgainMessage, passwordField, dialog, rememberCheckBox)
        )

        AppIcon.getInstance().requestAttention(null, true)
        dialog.set(dialog(
          SshBundle.message("sudo.dialog.title.password_for", sshPath),
          dialogPanel, false, null, false, null,
        ))
        val dialogWrapper = dialog.get()
                            ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")
        // showAndGet returns true only on OK. Only then is the checkbox state recorded and the
        // password read; cancelling stores null.
        dataRef.set(if (dialogWrapper.showAndGet()) {
          rememberCheckBox.let {
            RememberCheckBoxState.update(it)
          }
          val field = passwordField.get()
                      ?: throw UninitializedPropertyAccessException("lateinit property passwordField has not been initialized")
          PasswordDialogResult(field.getPassword(), rememberCheckBox.isSelected)
        }
        else null)
      }, modalityState
    )

    return dataRef.get()
  }
}
