/*
 * Makes a Socket backed by a local process. Connect expands the command template and starts it
 * under cmd.exe /c or /bin/sh -c, and the socket's streams are the process's stdout and stdin. A
 * daemon thread logs each line of the command's stderr. Socket options that mean nothing for a
 * pipe are ignored, and close shuts stdin, then destroys the process.
 */
package com.intellij.ssh

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.SystemInfo
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory
import kotlin.concurrent.thread

private val LOG = logger<ProxyCommandSocketFactory>()

/**
 * Sockets whose streams are the standard input and output of [command] (OpenSSH's `ProxyCommand`), started through the
 * shell on connect, with `%h`, `%p` and `%%` replaced by the host, the port and `%`.
 */
class ProxyCommandSocketFactory(private val command: String) : SocketFactory() {
  override fun createSocket(): Socket = ProxyCommandSocket()

  // The address stays unresolved, so the command receives the name exactly as written.
  override fun createSocket(host: String, port: Int): Socket = createSocket().apply { connect(InetSocketAddress.createUnresolved(host, port)) }
  override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int): Socket = createSocket(host, port)
  override fun createSocket(host: InetAddress, port: Int): Socket = createSocket(host.hostName, port)
  override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int): Socket = createSocket(address, port)

  override fun toString(): String = "ProxyCommandSocketFactory($command)"

  private inner class ProxyCommandSocket : Socket() {
    /**
     * Null until connect; connected, closed and the stream getters all derive from it.
     */
    @Volatile private var process: Process? = null
    private var port = 0

    override fun connect(endpoint: SocketAddress?, timeout: Int) {
      val address = endpoint as? InetSocketAddress ?: throw IOException("Unsupported address $endpoint")
      // Expands %h, %p and %%, and keeps any other %x as it is. For example, "nc %h %p" with host
      // a.b and port 22 gives "nc a.b 22".
      val expanded = Regex("%(.)").replace(command) {
        when (val c = it.groupValues[1]) {
          "h" -> address.hostString
          "p" -> address.port.toString()
          "%" -> "%"
          else -> "%$c"
        }
      }
      port = address.port
      val shell = if (SystemInfo.isWindows) listOf("cmd.exe", "/c", expanded) else listOf("/bin/sh", "-c", expanded)
      LOG.debug("Starting proxy command: $expanded")
      val started = ProcessBuilder(shell).start()
      process = started
      thread(isDaemon = true, name = "Proxy command stderr reader") {
        started.errorStream.bufferedReader().forEachLine { LOG.info("Proxy command `$expanded`: $it") }
      }
    }

    private fun started(): Process = process ?: throw IOException("Proxy command is not started")

    override fun getPort(): Int = port
    override fun isConnected(): Boolean = process != null
    /**
     * Counts as closed only once the process has exited; before connect it is neither connected
     * nor closed.
     */
    override fun isClosed(): Boolean = process?.isAlive == false
    override fun getInputStream(): InputStream = started().inputStream
    override fun getOutputStream(): OutputStream = started().outputStream
    override fun setSoTimeout(timeout: Int) = Unit
    override fun setTcpNoDelay(on: Boolean) = Unit

    override fun close() {
      process?.let {
        it.outputStream.close()
        it.destroy()
      }
    }

    override fun toString(): String = "ProxyCommandSocket[$command, $process]"
  }
}
