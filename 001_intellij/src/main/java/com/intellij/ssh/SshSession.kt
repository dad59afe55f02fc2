package com.intellij.ssh

import com.intellij.ssh.channels.ExecChannel
import com.intellij.ssh.channels.SftpChannel
import com.intellij.ssh.channels.ShellChannel
import com.intellij.ssh.channels.SshChannel
import com.jcraft.jsch.agentproxy.Connector

/** An authenticated SSH connection to one server. */
interface SshSession {
  val user: String
  val host: String
  val port: Int
  val isConnected: Boolean

  fun disconnect()
}

interface SshSessionChannelFactory {
  val isConnected: Boolean

  fun disconnect()

  /** Runs [creator] against this session; a channel the server refuses ends in [ChannelSshTransportException]. */
  @Throws(SshException::class)
  fun <R : SshChannel> openChannel(creator: (SshSessionChannelFactory) -> R): R

  /**
   * The config's timeout bounds opening the channel; 0 sets no bound of its own.
   */
  @Throws(SshException::class)
  fun openExecChannel(config: ExecChannelConfig): ExecChannel

  @Throws(SshException::class)
  fun openSftpChannel(config: SftpChannelConfig): SftpChannel

  @Throws(SshException::class)
  fun openShellChannel(config: ShellChannelConfig): ShellChannel
}

/** Gives an agent connector with its label: for the socket at [path], or the default agent when null. */
interface AgentProxyConnectorFactory {
  fun get(path: String? = null): Pair<Connector, String>?
}
