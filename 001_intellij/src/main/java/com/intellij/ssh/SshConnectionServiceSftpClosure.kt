/*
 * Function object that opens an SFTP channel with a fixed config on whatever session it is handed.
 */
package com.intellij.ssh

import com.intellij.ssh.channels.SftpChannel

internal class SshConnectionServiceSftpClosure(private val channelConfig: SftpChannelConfig) : (SshSessionChannelFactory) -> SftpChannel {
  override fun invoke(session: SshSessionChannelFactory): SftpChannel = session.openSftpChannel(channelConfig)
}
