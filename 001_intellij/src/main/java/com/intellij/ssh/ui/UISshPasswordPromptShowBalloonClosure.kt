/*
 * Wraps a notification as a no-argument callback; running it posts the notification with a null
 * project.
 */
package com.intellij.ssh.ui

import com.intellij.notification.Notification

// Shows the password notification.
internal class UISshPasswordPromptShowBalloonClosure(private val notification: Notification) : () -> Unit {
  override fun invoke() {
    notification.notify(null)
  }
}
