/*
 * Function object that opens a shell channel with a fixed config on whatever session it is handed.
 */
package com.intellij.ssh

import com.intellij.ssh.channels.ShellChannel

internal class SshConnectionServiceShellClosure(private val channelConfig: ShellChannelConfig) : (SshSessionChannelFactory) -> ShellChannel {
  override fun invoke(session: SshSessionChannelFactory): ShellChannel = session.openShellChannel(channelConfig)
}
