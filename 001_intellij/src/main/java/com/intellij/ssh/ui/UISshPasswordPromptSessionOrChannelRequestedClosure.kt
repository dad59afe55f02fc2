package com.intellij.ssh.ui

import com.intellij.ssh.ui.SshPasswordPrompt.UserHostPort

// On the EDT when a session or channel is requested: reserves the server's place in the request order, so servers are prompted in
// the order their connections were requested.
internal class UISshPasswordPromptSessionOrChannelRequestedClosure(
  private val userName: String,
  private val host: String,
  private val port: Int,
  private val prompt: UISshPasswordPrompt
) : () -> Unit {
  override fun invoke() {
    // An existing queue and its requests are kept, so a repeated connection keeps the server's
    // earlier place.
    prompt.requests.computeIfAbsent(UserHostPort(userName, host, port), UISshPasswordPromptHandleRequestQueueClosure)
  }
}
