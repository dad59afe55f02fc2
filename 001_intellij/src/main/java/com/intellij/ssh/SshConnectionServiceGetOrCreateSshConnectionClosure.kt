package com.intellij.ssh

import com.intellij.ssh.impl.SshConnection

// Creates the pooled connection for a session key on its first use.
internal class SshConnectionServiceGetOrCreateSshConnectionClosure(private val key: SshSessionKey)
  : (SshSessionKey) -> SshConnection {
  /**
   * The argument is ignored; the key given at construction is used.
   */
  override fun invoke(ignored: SshSessionKey): SshConnection = SshConnection(key.user, key.host, key.port)
}
