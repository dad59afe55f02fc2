/*
 * Function object that passes a connection config through declineHostKeyVerifierDialogs and
 * returns the result.
 */
package com.intellij.ssh

import com.intellij.ssh.config.SshConnectionConfig

internal object RemoteCredentialsUtilCheckConnectionConnectionBuilderClosure : (SshConnectionConfig) -> SshConnectionConfig {
  override fun invoke(config: SshConnectionConfig): SshConnectionConfig = declineHostKeyVerifierDialogs(config)
}
