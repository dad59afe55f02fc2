/*
 * Exercises connection routes other than a direct link: HTTP CONNECT and SOCKS5 proxies,
 * ProxyCommand and ProxyJump, login through a real ssh-agent with forwarding, fallback from a
 * missing agent socket, and X11 forwarding. One test server is started for the class, with
 * forwarding allowed and an agent factory that proxies forwarded agents. Each run resets the
 * connection service, so every command uses a fresh session. TestProxy is a small loopback proxy
 * that speaks both proxy protocols on one port and counts the tunnels it opened. The agent and
 * jump tests run the local ssh-agent, ssh-add, ssh and nc programs.
 */
package com.intellij.ssh

import com.intellij.credentialStore.Credentials
import com.intellij.ssh.config.AuthMethod
import com.intellij.ssh.config.IdentityAgent
import com.intellij.ssh.config.OpenSSHConfigUtil
import com.intellij.ssh.config.SshConnectionConfig
import com.intellij.ssh.config.SshProxyConfig
import org.apache.sshd.agent.local.AgentServerProxy
import org.apache.sshd.agent.local.ProxyAgentFactory
import org.apache.sshd.common.session.ConnectionService
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.awt.GraphicsEnvironment
import java.io.DataInputStream
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.concurrent.thread

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SshProxyAgentX11Test {
  /**
   * Accepting all forwarding lets the server open the forwarded channels that ssh -W and X11 need.
   * ProxyAgentFactory lets the agent test reach the forwarded agent from the server side.
   */
  private val server = TestSshServer().apply {
    server.forwardingFilter = AcceptAllForwardingFilter.INSTANCE
    server.agentFactory = ProxyAgentFactory()
  }.start()

  @TempDir
  lateinit var tempDir: Path

  /**
   * Each call resets the service so that proxy settings and agent overrides apply to a new
   * session.
   */
  private fun run(command: String = "echo connected", modify: (SshConnectionConfig) -> SshConnectionConfig): String {
    SshConnectionService.getInstance().reset()
    return server.builder(modify = modify).run(command).trim()
  }

  /** A private key the server accepts, readable by OpenSSH tools only when private to the owner. */
  private fun key(): Path = server.writeAuthorizedKey(tempDir.resolve("id_test")).also {
    Files.setPosixFilePermissions(it, PosixFilePermissions.fromString("rw-------"))
  }

  @AfterEach
  fun reset() {
    SshConnectionService.getInstance().reset()
  }

  @AfterAll
  fun stopServer() {
    server.close()
  }

  /** An HTTP CONNECT and SOCKS5 proxy on loopback, asking for user `u` and password `p` when [auth]. */
  private class TestProxy(val auth: Boolean) : AutoCloseable {
    /**
     * Port 0 takes any free port; the tests read it back through socket.localPort.
     */
    val socket = ServerSocket(0)
    /**
     * Volatile because serve runs on per-client threads while the test thread reads the count.
     */
    @Volatile var tunnels = 0

    init {
      thread(isDaemon = true) {
        while (!socket.isClosed) {
          // accept throws once close() shuts the socket, and the null from runCatching then ends
          // the loop.
          val client = runCatching { socket.accept() }.getOrNull() ?: break
          thread(isDaemon = true) { client.use { serve(it) } }
        }
      }
    }

    private fun serve(client: Socket) {
      val input = DataInputStream(client.getInputStream())
      val output = client.getOutputStream()
      val target: Socket
      // A SOCKS5 client starts with version byte 5; anything else is read as an HTTP request.
      if (input.readUnsignedByte() == 5) {
        val methods = ByteArray(input.readUnsignedByte()).also { input.readFully(it) }
        // Method 2 is username/password and 0 is no authentication. Replying -1 (0xFF) tells the
        // client that none of its offered methods fits, and the connection is then dropped.
        val method: Byte = if (auth) 2 else 0
        output.write(byteArrayOf(5, if (method in methods) method else -1))
        if (method !in methods) return
        if (auth) {
          // Skips the sub-negotiation version byte, then reads the length-prefixed user and
          // password.
          input.readByte()
          val user = String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
          val password = String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
          output.write(byteArrayOf(1, if (user == "u" && password == "p") 0 else 1))
          if (user != "u" || password != "p") return
        }
        // Skips the version, command, reserved and address-type bytes. It assumes a
        // length-prefixed domain name follows, then a two-byte port.
        input.readFully(ByteArray(4))
        val host = String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
        target = Socket(host, input.readUnsignedShort())
        // Success reply that gives a zero IPv4 address and port as the bound address.
        output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
      }
      else {
        val head = generateSequence { input.readLine()?.takeIf { it.isNotEmpty() } }.toList()
        // Credentials pass only if this exact header line is present.
        val authorized = !auth || "Proxy-Authorization: Basic dTpw" in head
        output.write((if (authorized) "HTTP/1.1 200 Connection established\r\n\r\n" else "HTTP/1.1 407 Proxy Authentication Required\r\n\r\n").toByteArray())
        if (!authorized) return
        val (host, port) = head[0].split(' ')[1].split(':')
        target = Socket(host, port.toInt())
      }
      // Counted only after a successful handshake, so refused attempts leave tunnels unchanged.
      tunnels++
      target.use {
        // Copies target to client on a side thread and client to target on this one; closing the
        // client when the target side ends unblocks the other copy.
        thread(isDaemon = true) { runCatching { target.getInputStream().copyTo(output) }; client.close() }
        runCatching { input.copyTo(target.getOutputStream()) }
      }
    }

    override fun close() = socket.close()
  }

  @Test
  fun `connects through HTTP and SOCKS5 proxies with and without credentials`() {
    for (auth in listOf(false, true)) {
      TestProxy(auth).use { proxy ->
        val credentials = if (auth) Credentials("u", "p") else null
        assertEquals("connected", run { it.copy(proxyConfig = SshProxyConfig.HTTP("127.0.0.1", proxy.socket.localPort, credentials)) })
        assertEquals("connected", run { it.copy(proxyConfig = SshProxyConfig.SOCKS("127.0.0.1", proxy.socket.localPort, credentials)) })
        // One tunnel per protocol for this proxy, checked before the refused attempts below.
        assertEquals(2, proxy.tunnels)
        if (auth) {
          // HTTP without credentials gets a 407 and SOCKS with the wrong password gets a failure
          // status; both must surface as SshException.
          assertThrows<SshException> { run { it.copy(proxyConfig = SshProxyConfig.HTTP("127.0.0.1", proxy.socket.localPort, null)) } }
          assertThrows<SshException> { run { it.copy(proxyConfig = SshProxyConfig.SOCKS("127.0.0.1", proxy.socket.localPort, Credentials("u", "x"))) } }
        }
      }
    }
  }

  @Test
  fun `connects through ProxyCommand and ProxyJump`() {
    // nc needs the client to substitute the target host and port for %h and %p.
    assertEquals("connected", run { it.copy(proxyConfig = SshProxyConfig.Command("nc %h %p")) })

    // The nested ssh client reads this config: the server's key file, no host key check, no
    // known_hosts and no prompts.
    val sshConfig = Files.writeString(tempDir.resolve("ssh_config"), """
      Host *
        IdentityFile ${key()}
        StrictHostKeyChecking no
        UserKnownHostsFile /dev/null
        BatchMode yes
    """.trimIndent())
    // As the config rules test shows, one hop becomes "ssh -l user -p port -W %h:%p host".
    // replaceFirst inserts -F so the nested client reads the config above.
    val jump = OpenSSHConfigUtil.toProxyCommand(OpenSSHConfigUtil.parseJump("${server.user}@127.0.0.1:${server.port}")!!)!!
    assertEquals("connected", run { it.copy(proxyConfig = SshProxyConfig.Command(jump.replaceFirst("ssh ", "ssh -F $sshConfig "))) })
  }

  @Test
  fun `authenticates through ssh-agent and forwards it`() {
    val socket = tempDir.resolve("agent.sock")
    // -D keeps the agent in the foreground so that destroy() stops it, and -a binds it to a socket
    // in the temp directory.
    val agent = ProcessBuilder("ssh-agent", "-D", "-a", socket.toString()).redirectErrorStream(true).start()
    try {
      // Waits until the agent has created its socket before ssh-add talks to it.
      while (!Files.exists(socket)) Thread.sleep(50)
      val add = ProcessBuilder("ssh-add", key().toString()).redirectErrorStream(true).apply { environment()["SSH_AUTH_SOCK"] = socket.toString() }.start()
      assertEquals(0, add.waitFor(), add.inputStream.readBytes().decodeToString())
      // Deleting the key file leaves the agent as the only way to log in.
      Files.delete(tempDir.resolve("id_test"))

      SshConnectionService.getInstance().overrideSshAuthSock(socket.toString())
      // An empty key list with forwarding on means the login must use the agent. A non-empty
      // remote SSH_AUTH_SOCK shows that agent forwarding was set up.
      val remoteAuthSock = run("echo \$SSH_AUTH_SOCK") { it.copy(authMethods = AuthMethod.PublicKey(listOf()).toAuthMethods(), forwardAgent = true) }
      assertNotEquals("", remoteAuthSock)
      // The session with the highest id is taken as the one just opened. Through its connection
      // service the test asks the forwarded agent for its keys and expects the single key that was
      // added.
      val session = server.server.activeSessions.maxBy { it.ioSession.id }
      assertEquals(1, AgentServerProxy(session.getService(ConnectionService::class.java)).createClient().identities.count())
    }
    finally {
      // Clears the shared agent socket override even when the test fails.
      SshConnectionService.getInstance().overrideSshAuthSock(null)
      agent.destroy()
    }
  }

  @Test
  fun `missing agent socket warns and falls back to key files`() {
    val keyFile = key()
    // The agent path cannot exist, so the login must fall back to the given key file.
    assertEquals("connected", run {
      it.copy(authMethods = AuthMethod.PublicKey(listOf(keyFile)).toAuthMethods(), identityAgent = IdentityAgent(IdentityAgent.Type.PATH, "/nonexistent/agent.sock"))
    })
    // The warning dialog is only looked for on a desktop; headless runs check just the connection.
    if (!GraphicsEnvironment.isHeadless()) {
      val title = SshBundle.message("ssh.connection.service.notification.title.authentication.using", "ssh-agent")
      poll("the agent warning") { showingDialogs().firstOrNull { it.title == title } }
    }
  }

  @Test
  fun `forwards X11 to the local display`() {
    val display = X11DisplayNameGetter.getInstance().display
    // Skipped when no local display name is available.
    assumeTrue(display.isNotEmpty())
    val x11 = X11Forwarding(trusted = true, displayName = display)
    val cookie = x11.makeMitMagicCookie()!!
    SshConnectionService.getInstance().reset()
    // sleep keeps the process alive, and with it the forwarded X11 listener, while the test
    // connects.
    val process = server.builder { it.copy(x11Forwarding = x11) }.execBuilder("echo \$DISPLAY; sleep 10").execute()
    try {
      val remoteDisplay = process.inputStream.bufferedReader().readLine()
      // The display number after the last colon, before any screen suffix, maps to TCP port 6000
      // plus that number. For example, "localhost:10.0" gives port 6010.
      val port = 6000 + remoteDisplay.substringAfterLast(':').substringBefore('.').toInt()
      Socket(remoteDisplay.substringBeforeLast(':'), port).use { client ->
        val name = X11Forwarding.MIT_MAGIC_COOKIE.toByteArray()
        // The cookie is a hex string, and each pair of digits becomes one byte.
        val data = cookie.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Little-endian X11 connection setup: a byte-order marker, protocol version 11.0, then the
        // name and data lengths. The 12-byte header plus 20 and 16 bytes fits an 18-byte name,
        // padded by two zero bytes, and 16 bytes of data.
        val setup = ByteBuffer.allocate(12 + 20 + 16).order(ByteOrder.LITTLE_ENDIAN)
          .put('l'.code.toByte()).put(0).putShort(11).putShort(0).putShort(name.size.toShort()).putShort(data.size.toShort()).putShort(0)
          .put(name).put(ByteArray(2)).put(data)
        client.getOutputStream().write(setup.array())
        // Only when the tunnel reaches the local X server with the right cookie is the first reply
        // byte 1.
        assertEquals(1, client.getInputStream().read(), "X server's answer to the connection setup: 1 is success")
      }
    }
    finally {
      process.destroy()
    }
  }
}
