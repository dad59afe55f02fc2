package com.intellij.ssh.ui

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ssh.ui.SshPasswordPrompt.UserHostPort

// On the EDT once authentication for a server ended: closes that server's dialog unless a request in it or queued for it still waits
// for an answer, then goes on with the next server.
internal class UISshPasswordPromptAuthenticationFinishedClosure(
  private val user: String,
  private val host: String,
  private val port: Int,
  private val prompt: UISshPasswordPrompt
) : () -> Unit {
  override fun invoke() {
    val userHostPort = UserHostPort(user, host, port)
    val queued = prompt.requests[userHostPort]
    // Another server's dialog is showing; this server's empty queue is dropped, and a non-empty
    // one keeps its place.
    if (prompt.currentUserHostPort != userHostPort) {
      if (queued.isNullOrEmpty()) prompt.requests.remove(userHostPort)
      return
    }
    // The user has not yet answered a request in the open dialog, so the dialog stays.
    if (prompt.currentDialog?.isAnswered == false) return
    if (queued.isNullOrEmpty()) {
      LOG.debug("Authentication finished for $userHostPort, closing its dialog")
      prompt.currentDialog?.close(DialogWrapper.OK_EXIT_CODE)
      prompt.currentDialog = null
      prompt.requests.remove(userHostPort)
      prompt.currentUserHostPort = null
    }
    // Also runs when requests remain queued, so they reach the dialog that is still open.
    prompt.findAndExecuteRequest()
  }
}
