package com.intellij.ssh.impl

import com.intellij.ssh.SshSessionChannelFactory

// The state guarded by the dispose lock: every session of the connection that dispose() must disconnect.
internal class SshConnectionDisposeCriticalSectionState {
  /**
   * A linked set keeps insertion order and ignores a session added twice.
   */
  val allSessions: MutableSet<SshSessionChannelFactory> = LinkedHashSet()
}
