package com.intellij.ssh

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.ssh.config.SshConnectionConfig
import com.intellij.ssh.interaction.SshPasswordProvider
import com.intellij.util.EventDispatcher

/**
 * Everything needed to open a session: [host] is the host name as the caller asked for it, before
 * the OpenSSH config resolved it into [connectionConfig].
 */
class SessionConfig(
  val host: String,
  val connectionConfig: SshConnectionConfig,
  val passwordProvider: SshPasswordProvider,
  val sshBackendLibrary: SshBackendLibrary,
  val progressIndicator: ProgressIndicator?,
  val disconnectTrigger: EventDispatcher<ForceDisconnectListener>? = null,
) {
  val initialHost: String get() = host

  val finalSshPasswordProvider: SshPasswordProvider get() = passwordProvider
}

/**
 * The pool key: sessions are shared only between configs that would open the same kind of session.
 */
class SshSessionKey(sessionConfig: SessionConfig) {
  /**
   * Taken from the resolved config, so different names resolving to the same server can share a
   * session.
   */
  val user: String = sessionConfig.connectionConfig.user
  val host: String = sessionConfig.connectionConfig.host
  val port: Int = sessionConfig.connectionConfig.port

  /**
   * Configs differing in any of these get separate sessions; connectTimeout is left out, so it
   * does not split the pool.
   */
  private val key: List<Any?> = sessionConfig.connectionConfig.let {
    listOf(user, host, port, sessionConfig.sshBackendLibrary, it.proxyConfig, it.authMethods, it.environmentVariables,
           it.forwardAgent, it.x11Forwarding, it.initialLocalTcpForwardings, it.initialRemoteTcpForwardings, it.compression)
  }

  /**
   * Element-wise list equality, so each element type's own equals decides.
   */
  override fun equals(other: Any?): Boolean = other is SshSessionKey && other.key == key

  override fun hashCode(): Int = key.hashCode()

  override fun toString(): String = "$user@$host:$port"
}
