/*
 * Copies a connection config, replacing only its port and user with the values this closure holds.
 */
package com.intellij.ssh.fus

import com.intellij.ssh.config.SshConnectionConfig

internal class SshApplicationUsagesCollectorImplProductionExecAndGetStdioConnectionConfigClosure(private val port: Int, private val user: String) : (SshConnectionConfig) -> SshConnectionConfig {
  override fun invoke(it: SshConnectionConfig): SshConnectionConfig {
    return it.copy(port = port, user = user)
  }
}
