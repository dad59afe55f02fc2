package com.intellij.ssh.impl.sshj

import net.schmizz.keepalive.KeepAlive
import net.schmizz.keepalive.KeepAliveProvider
import net.schmizz.keepalive.KeepAliveRunner
import net.schmizz.sshj.connection.ConnectionImpl

/**
 * OpenSSH's ServerAliveInterval/ServerAliveCountMax: sshj's runner sends a `keepalive@openssh.com` request every
 * [intervalSeconds] and drops the connection when [countMax] requests stay unanswered.
 */
internal class ConfigurableKeepAliveProvider(
  private val name: String,
  private val intervalSeconds: Int,
  private val countMax: Int,
) : KeepAliveProvider() {
  /**
   * The cast relies on KEEP_ALIVE providing a KeepAliveRunner; the name goes to its thread.
   */
  override fun provide(connection: ConnectionImpl): KeepAlive = (KEEP_ALIVE.provide(connection) as KeepAliveRunner).also {
    it.name = name
    // Example: an interval of 15 with countMax 3 drops the connection after about 45 s without an
    // answer.
    it.keepAliveInterval = intervalSeconds
    it.maxAliveCount = countMax
  }
}

/** No keep-alive: sshj starts no keep-alive thread for the default interval 0. */
internal class DisabledKeepAliveProvider : KeepAliveProvider() {
  override fun provide(connection: ConnectionImpl): KeepAlive = HEARTBEAT.provide(connection)
}
