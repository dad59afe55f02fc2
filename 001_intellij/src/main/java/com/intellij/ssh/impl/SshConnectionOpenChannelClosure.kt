package com.intellij.ssh.impl

import com.intellij.ssh.SshSessionChannelFactory
import com.intellij.ssh.channels.SshChannel

// Tries to open the channel in one session; null when that session turned out to be faulty.
internal class SshConnectionOpenChannelClosure<R : SshChannel>(
  private val connection: SshConnection,
  private val channelCreator: (SshSessionChannelFactory) -> R,
  private val faultySessions: MutableSet<SshSessionChannelFactory>,
) : (SshSessionChannelFactory) -> R? {
  /**
   * The same faultySessions set is passed on every call, so all sessions tried share it.
   */
  override fun invoke(session: SshSessionChannelFactory): R? = connection.openChannel(session, channelCreator, faultySessions)
}
