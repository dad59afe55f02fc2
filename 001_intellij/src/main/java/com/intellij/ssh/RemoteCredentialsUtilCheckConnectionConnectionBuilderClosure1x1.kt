package com.intellij.ssh

import com.intellij.ssh.config.SshConnectionConfig

internal object RemoteCredentialsUtilCheckConnectionConnectionBuilderClosure1x1 : (SshConnectionConfig) -> SshConnectionConfig {
  override fun invoke(config: SshConnectionConfig): SshConnectionConfig = declineHostKeyVerifierDialogs(config)
}
