package com.intellij.ssh

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

/**
 * Opens a connection to the local X display: `[host]:number[.screen]`, a socket path before `:number` (as on macOS),
 * or, without a host, the socket `/tmp/.X11-unix/X<number>` when it exists and TCP port 6000 + number otherwise.
 * Returns null when the display name cannot be parsed.
 */
fun X11Forwarding.tryConnect(): SocketChannel? {
  // The last colon splits host from number, so a host that holds colons keeps them whole.
  val colon = displayName.lastIndexOf(':').takeIf { it >= 0 } ?: return null
  val host = displayName.substring(0, colon)
  // The screen after the dot is ignored: "localhost:10.0" gives host "localhost" and number 10.
  val number = displayName.substring(colon + 1).substringBefore('.').toIntOrNull() ?: return null
  val unixSocket = when {
    host.startsWith("/") -> File(host)
    // With an empty host or "unix", the socket file is used only if it exists; otherwise this
    // falls through to TCP.
    host.isEmpty() || host == "unix" -> File("/tmp/.X11-unix/X$number").takeIf { it.exists() }
    else -> null
  }
  return if (unixSocket != null) {
    SocketChannel.open(StandardProtocolFamily.UNIX).apply { connect(UnixDomainSocketAddress.of(unixSocket.path)) }
  }
  else {
    // ":10" with no socket file connects to localhost:6010.
    SocketChannel.open(InetSocketAddress(host.ifEmpty { "localhost" }, 6000 + number))
  }
}

/**
 * Streams over a blocking [SocketChannel] that read and write at the same time: the JDK's `Channels` streams lock the
 * channel for both.
 */
internal fun SocketChannel.inputStream(): InputStream = object : InputStream() {
  // The mask keeps byte 0xFF as 255, so it is not mistaken for -1, which means end of stream.
  override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xff }
  // InputStream requires 0 for a zero length read, whatever the channel would do.
  override fun read(b: ByteArray, off: Int, len: Int): Int = if (len == 0) 0 else this@inputStream.read(ByteBuffer.wrap(b, off, len))
  override fun close() = this@inputStream.close()
}

internal fun SocketChannel.outputStream(): OutputStream = object : OutputStream() {
  override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
  override fun write(b: ByteArray, off: Int, len: Int) {
    val buffer = ByteBuffer.wrap(b, off, len)
    // A single channel write is not guaranteed to take the whole buffer, so this loops until none
    // remains.
    while (buffer.hasRemaining()) this@outputStream.write(buffer)
  }
  override fun close() = this@outputStream.close()
}
