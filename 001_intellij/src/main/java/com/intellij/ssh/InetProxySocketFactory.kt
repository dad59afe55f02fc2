/*
 * Tunnels a socket through an HTTP or SOCKS5 proxy. The socket's connect first opens TCP to the
 * proxy address, then runs the proxy handshake with the read timeout set to the connect timeout,
 * so a silent proxy fails instead of hanging. Every createSocket overload ignores the host and
 * port it is given and connects to the fixed target. Optional credentials go into a Basic
 * Proxy-Authorization header for HTTP, or into the username/password subnegotiation for SOCKS5.
 */
package com.intellij.ssh

import com.intellij.credentialStore.Credentials
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketAddress
import java.util.Base64
import javax.net.SocketFactory

/**
 * Sockets that reach [target] through an HTTP (CONNECT) or SOCKS5 [proxy], whatever address they are asked to connect to:
 * the target stays unresolved, so the proxy resolves it.
 */
class InetProxySocketFactory(private val proxy: Proxy,
                             private val target: InetSocketAddress,
                             private val credentials: Credentials?) : SocketFactory() {
  override fun createSocket(): Socket = object : Socket() {
    override fun connect(endpoint: SocketAddress?, timeout: Int) {
      // The endpoint argument is ignored: the TCP connection goes to the proxy.
      super.connect(proxy.address(), timeout)
      val oldTimeout = soTimeout
      // Bounds each handshake read by the connect timeout; 0 lets reads block without limit.
      soTimeout = timeout
      when (proxy.type()) {
        Proxy.Type.HTTP -> httpConnect(getInputStream(), getOutputStream())
        Proxy.Type.SOCKS -> socks5Connect(DataInputStream(getInputStream()), getOutputStream())
        else -> throw IOException("Unsupported proxy $proxy")
      }
      soTimeout = oldTimeout
    }

    // Reports the target's port rather than the proxy's, so callers see the endpoint they asked
    // for.
    override fun getPort(): Int = target.port

    override fun toString(): String = "Socket[${target.hostString}:${target.port} via $proxy, ${super.toString()}]"
  }

  override fun createSocket(host: String?, port: Int): Socket = createSocket().apply { connect(target) }
  /**
   * The local bind address and port are dropped.
   */
  override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket = createSocket(host, port)
  override fun createSocket(host: InetAddress?, port: Int): Socket = createSocket().apply { connect(target) }
  override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket = createSocket(address, port)

  private fun httpConnect(input: InputStream, output: OutputStream) {
    val hostPort = "${target.hostString}:${target.port}"
    val request = StringBuilder("CONNECT $hostPort HTTP/1.1\r\nHost: $hostPort\r\n")
    if (credentials != null) {
      // The token is base64 of user:password, and a null part becomes empty. For example, user a
      // with no password encodes "a:".
      val token = Base64.getEncoder().encodeToString("${credentials.userName.orEmpty()}:${credentials.getPasswordAsString().orEmpty()}".toByteArray())
      request.append("Proxy-Authorization: Basic $token\r\n")
    }
    // ISO-8859-1 maps each char to one byte, and the extra blank line ends the header block.
    output.write(request.append("\r\n").toString().toByteArray(Charsets.ISO_8859_1))
    output.flush()
    val status = readLine(input)
    // Skips the response headers up to the empty line, leaving the stream at the first tunnelled
    // byte.
    while (readLine(input).isNotEmpty()) Unit
    // A status line such as "HTTP/1.1 200 Connection established" yields "200" at index 1. Any
    // other code, or a line without a space, fails.
    if (status.split(' ').getOrNull(1) != "200") {
      throw IOException("HTTP proxy $proxy refused to connect to $hostPort: $status")
    }
  }

  /** Reads a header line byte by byte, so nothing after the proxy's answer is consumed. */
  private fun readLine(input: InputStream): String {
    val line = StringBuilder()
    while (true) {
      when (val c = input.read()) {
        -1 -> throw IOException("HTTP proxy $proxy closed the connection")
        '\n'.code -> return line.toString().trimEnd('\r')
        else -> line.append(c.toChar())
      }
    }
  }

  private fun socks5Connect(input: DataInputStream, output: OutputStream) {
    // The greeting is version 5, a method count, then the methods. Method 0 is no authentication
    // and 2 is username/password, which is offered only when credentials exist.
    output.write(if (credentials != null) byteArrayOf(5, 2, 0, 2) else byteArrayOf(5, 1, 0))
    output.flush()
    // Skips the version byte of the server's method choice.
    input.readByte()
    when (input.readByte().toInt()) {
      0 -> Unit
      // The subnegotiation sends version 1, then the length-prefixed user and password. The second
      // byte of the reply is 0 on success.
      2 -> {
        val user = credentials?.userName.orEmpty().toByteArray()
        val password = credentials?.getPasswordAsString().orEmpty().toByteArray()
        output.write(byteArrayOf(1, user.size.toByte()) + user + byteArrayOf(password.size.toByte()) + password)
        output.flush()
        input.readByte()
        if (input.readByte().toInt() != 0) throw IOException("SOCKS proxy $proxy rejected the credentials")
      }
      else -> throw IOException("SOCKS proxy $proxy accepts none of the offered authentication methods")
    }
    val host = target.hostString.toByteArray()
    // Address type 3 sends a length-prefixed domain name, so the proxy resolves it. The port is
    // big-endian: 8022 gives bytes 0x1F, 0x56.
    output.write(byteArrayOf(5, 1, 0, 3, host.size.toByte()) + host + byteArrayOf((target.port shr 8).toByte(), target.port.toByte()))
    output.flush()
    // The reply header holds version, status, a reserved byte and the address type.
    val reply = ByteArray(4).also { input.readFully(it) }
    if (reply[1].toInt() != 0) throw IOException("SOCKS proxy $proxy failed to connect to ${target.hostString}:${target.port}, code ${reply[1]}")
    // Type 1 is IPv4 (4 bytes) and 4 is IPv6 (16 bytes); otherwise a domain name follows, and its
    // length byte comes next.
    val addressLength = when (reply[3].toInt()) {
      1 -> 4
      4 -> 16
      else -> input.readUnsignedByte()
    }
    // Drains the bound address and its 2-byte port, so the SSH stream starts right after the
    // reply.
    input.readFully(ByteArray(addressLength + 2))
  }
}
