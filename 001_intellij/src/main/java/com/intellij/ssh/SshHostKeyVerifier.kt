/*
 * Decides whether to accept an SSH server host key that is unknown or has changed. The decline
 * variants always return false. The default accept variants ask the user with an OK/Cancel dialog
 * and throw when there is no application or it runs in unit-test mode. A small extension turns a
 * StrictHostKeyChecking constant into its lower-case option name.
 */
package com.intellij.ssh

import com.intellij.CommonBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.remote.SshConnectionConfigPatch
import com.intellij.ssh.SshBundle.message
import com.intellij.util.ui.UIUtil
import org.jetbrains.annotations.Nls
import java.util.Locale

internal fun declineChangedHostKey(hostName: String, keyType: String, fingerprint: String, path: String): Boolean {
  return false
}

internal fun declineUnknownHostKey(hostName: String, keyType: String, fingerprint: String, path: String): Boolean {
  return false
}

internal fun defaultAcceptChangedHostKey(hostName: String, keyType: String, fingerprint: String, path: String): Boolean {
  val application = ApplicationManager.getApplication()
  if (application != null && !application.isUnitTestMode) {
    // Shows the dialog on the UI thread in any modality, blocking the caller until the user
    // answers.
    return invokeAndWaitIfNeeded(ModalityState.any()) {
      yesOrNo(message("ssh.host.key.verifier.host.key.changed.dialog.message", keyType, fingerprint.trim(), path))
    }
  }
  else {
    throw IllegalStateException("Should not be called. hostName = $hostName, keyType = $keyType, fingerprint = $fingerprint, path = $path")
  }
}

internal fun defaultAcceptUnknownHostKey(hostName: String, keyType: String, fingerprint: String, path: String): Boolean {
  val application = ApplicationManager.getApplication()
  if (application != null && !application.isUnitTestMode) {
    return invokeAndWaitIfNeeded(ModalityState.any()) {
      yesOrNo(message("ssh.host.key.verifier.host.key.unknown.dialog.message", hostName, keyType, fingerprint.trim()))
    }
  }
  else {
    throw IllegalStateException("Should not be called. hostName = $hostName, keyType = $keyType, fingerprint = $fingerprint, path = $path")
  }
}

/**
 * Returns true only when the dialog result is 0, the OK button; any other result counts as a
 * refusal.
 */
private fun yesOrNo(message: @Nls String): Boolean {
  return MessagesService.getInstance().showMessageDialog(
    null,
    null,
    message, SshBundle.message("ssh.connection.dialog.title"),
    arrayOf(CommonBundle.getOkButtonText(), CommonBundle.getCancelButtonText()), 0, -1, UIUtil.getQuestionIcon(), null, false,
    null
  ) == 0
}

/**
 * Lower-cases the constant name with the default locale, so a constant named ASK yields ask.
 */
internal val SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking.openSshConfigOption: String get() = name.lowercase(Locale.getDefault())
