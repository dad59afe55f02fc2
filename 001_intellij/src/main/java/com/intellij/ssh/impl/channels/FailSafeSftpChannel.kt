package com.intellij.ssh.impl.channels

import com.intellij.ssh.channels.SftpChannel
import java.io.IOException

/**
 * An SFTP channel that outlives the one it holds: when that one is no longer connected, a new one
 * is opened through [open] and the call is made once more.
 */
internal class FailSafeSftpChannel(private val open: () -> SftpChannel) : SftpChannel {
  /**
   * Volatile, so callers outside the lock see the channel that reopen swapped in.
   */
  @Volatile
  private var channel: SftpChannel = open()

  override val isConnected: Boolean get() = channel.isConnected

  override fun list(path: String): List<String> = withChannel { it.list(path) }

  override fun read(path: String): ByteArray = withChannel { it.read(path) }

  override fun write(path: String, content: ByteArray) = withChannel { it.write(path, content) }

  override fun close() {
    channel.close()
  }

  private fun <T> withChannel(action: (SftpChannel) -> T): T {
    val current = channel
    if (current.isConnected) {
      try {
        return action(current)
      }
      catch (e: IOException) {
        // An IOException while still connected is a real error and is rethrown; only one thrown
        // after the connection dropped is retried.
        if (current.isConnected) throw e
      }
    }
    // One retry on the new channel; a second failure propagates.
    return action(reopen(current))
  }

  @Synchronized
  private fun reopen(stale: SftpChannel): SftpChannel {
    // Of several threads holding the same stale channel, only the first replaces it; the rest
    // reuse that replacement.
    if (channel === stale) {
      runCatching { stale.close() }
      channel = open()
    }
    return channel
  }
}
