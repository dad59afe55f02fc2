/*
 * Function object that opens an exec channel with a fixed config on whatever session it is handed.
 */
package com.intellij.ssh

import com.intellij.ssh.channels.ExecChannel

internal class SshConnectionServiceExecClosure(private val channelConfig: ExecChannelConfig) : (SshSessionChannelFactory) -> ExecChannel {
  override fun invoke(session: SshSessionChannelFactory): ExecChannel = session.openExecChannel(channelConfig)
}
