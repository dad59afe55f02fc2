package com.intellij.ssh.ui

// The notification's "enter password" action: opens the dialog for the queued requests.
internal class UISshPasswordPromptHandleRequestEnterPasswordClosure(private val prompt: UISshPasswordPrompt) : () -> Unit {
  override fun invoke() {
    // Prompting resumes only when the user acts on the notification.
    prompt.findAndExecuteRequest()
  }
}
