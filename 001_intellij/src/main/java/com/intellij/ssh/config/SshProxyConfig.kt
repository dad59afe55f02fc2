package com.intellij.ssh.config

import com.intellij.credentialStore.Credentials

/**
 * Sealed, so a when over the kinds can be exhaustive.
 */
sealed class SshProxyConfig {
  /** A command whose standard streams carry the connection (ProxyCommand, ProxyJump). */
  data class Command(val command: String) : SshProxyConfig()

  /**
   * Null credentials mean the proxy is used without authentication.
   */
  data class HTTP(val host: String, val port: Int, val authCredentials: Credentials?) : SshProxyConfig()

  data class SOCKS(val host: String, val port: Int, val authCredentials: Credentials?) : SshProxyConfig()
}
