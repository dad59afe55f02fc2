package com.intellij.ssh.impl.sshj

import net.schmizz.concurrent.Promise
import net.schmizz.keepalive.KeepAlive
import net.schmizz.keepalive.KeepAliveProvider
import net.schmizz.sshj.common.DisconnectReason
import net.schmizz.sshj.common.SSHPacket
import net.schmizz.sshj.connection.ConnectionException
import net.schmizz.sshj.connection.ConnectionImpl
import java.util.ArrayDeque

/**
 * OpenSSH's ServerAliveInterval/ServerAliveCountMax: every [intervalSeconds] a `keepalive@openssh.com`
 * request is sent, and the connection is dropped when [countMax] requests stay unanswered.
 */
internal class ConfigurableKeepAliveProvider(
  private val name: String,
  private val intervalSeconds: Int,
  private val countMax: Int,
) : KeepAliveProvider() {
  override fun provide(connection: ConnectionImpl): KeepAlive = object : KeepAlive(connection, name) {
    private val pending = ArrayDeque<Promise<SSHPacket, ConnectionException>>()

    init {
      keepAliveInterval = intervalSeconds
    }

    override fun doKeepAlive() {
      // Like OpenSSH, only an authenticated connection is kept alive: servers refuse global requests before.
      if (!conn.transport.isAuthenticated) return
      while (pending.peek()?.isFulfilled == true) pending.poll()
      if (pending.size >= countMax) {
        throw ConnectionException(DisconnectReason.CONNECTION_LOST,
                                  "No keep-alive response from the server for ${pending.size * intervalSeconds} seconds")
      }
      pending.add(conn.sendGlobalRequest("keepalive@openssh.com", true, ByteArray(0)))
    }
  }

  override fun toString(): String = "ConfigurableKeepAliveProvider($name, interval=$intervalSeconds, countMax=$countMax)"
}

/** No keep-alive: sshj starts no keep-alive thread for an interval of 0. */
internal class DisabledKeepAliveProvider : KeepAliveProvider() {
  override fun provide(connection: ConnectionImpl): KeepAlive = object : KeepAlive(connection, "SSHJ keep-alive (disabled)") {
    init {
      keepAliveInterval = 0
    }

    override fun doKeepAlive() = Unit
  }
}
