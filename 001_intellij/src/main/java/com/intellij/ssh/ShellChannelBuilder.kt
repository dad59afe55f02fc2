/*
 * Opens a shell channel through SshConnectionService, passing the allocatePty flag and a timeout
 * in seconds, which defaults to 0.
 */
package com.intellij.ssh

import com.intellij.openapi.components.service
import com.intellij.ssh.channels.ShellChannel

class ShellChannelBuilder(sessionConfig: SessionConfig) : AbstractProcessBuilder<ShellChannelBuilder>(sessionConfig) {
  override val `this`: ShellChannelBuilder get() = this

  @JvmOverloads
  @Throws(SshException::class)
  fun open(timeoutInSeconds: Int = 0): ShellChannel =
    service<SshConnectionService>().shell(sessionConfig, ShellChannelConfig(allocatePty, timeoutInSeconds.toLong()))
}
