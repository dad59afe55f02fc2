package com.intellij.ssh

import com.intellij.ssh.channels.ExecChannel

// The default wrapper: the channel itself.
internal object ExecBuilderExecChannelWrapperFactoryClosure : (ExecChannel) -> ExecChannel {
  /**
   * The very same channel, with nothing added.
   */
  override fun invoke(channel: ExecChannel): ExecChannel = channel
}
