package com.intellij.ssh.ui

import com.intellij.ssh.SshSession
import com.intellij.util.messages.Topic

interface SshConnectionStateListener {
  fun connectionCreated(session: SshSession)

  fun authenticationFinished(user: String, host: String, port: Int)

  companion object {
    // Subscribers receive both events through the message bus under this topic.
    @JvmField
    val AUTH_TOPIC: Topic<SshConnectionStateListener> = Topic.create("SSH authentication", SshConnectionStateListener::class.java)
  }
}
