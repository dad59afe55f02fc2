/*
 * Wraps an authenticated sshj client as both the session and its channel factory. The init block
 * starts the configured port forwardings. Each channel open passes through opening, which applies
 * the timeout and maps exceptions, and then through startSession, which adds agent forwarding, a
 * PTY, X11 and environment variables. The resulting sshj objects are wrapped in the private
 * channel classes below. One executor runs the forwarder listen loops, timed opens and
 * MergedInputStream pumps, and disconnect shuts it down.
 */
package com.intellij.ssh.impl.sshj

import com.intellij.ssh.ChannelSshTransportException
import com.intellij.ssh.ExecChannelConfig
import com.intellij.ssh.SftpChannelConfig
import com.intellij.ssh.ShellChannelConfig
import com.intellij.ssh.SshException
import com.intellij.ssh.SshSession
import com.intellij.ssh.SshSessionChannelFactory
import com.intellij.ssh.X11Forwarding
import com.intellij.ssh.channels.ExecChannel
import com.intellij.ssh.channels.SftpChannel
import com.intellij.ssh.channels.ShellChannel
import com.intellij.ssh.channels.SshChannel
import com.intellij.ssh.config.EnvironmentVariable
import com.intellij.ssh.config.SshConnectionConfig
import com.intellij.ssh.impl.sshj.channels.startSessionWithAgentForwarding
import com.intellij.util.EnvironmentUtil
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.connection.ConnectionException
import net.schmizz.sshj.connection.channel.Channel
import net.schmizz.sshj.connection.channel.OpenFailException
import net.schmizz.sshj.connection.channel.direct.LocalPortForwarder
import net.schmizz.sshj.connection.channel.direct.Parameters
import net.schmizz.sshj.connection.channel.direct.Session
import net.schmizz.sshj.connection.channel.direct.SessionFactory
import net.schmizz.sshj.connection.channel.direct.Signal
import net.schmizz.sshj.connection.channel.forwarded.RemotePortForwarder
import net.schmizz.sshj.connection.channel.forwarded.SocketForwardingConnectListener
import net.schmizz.sshj.sftp.OpenMode
import net.schmizz.sshj.sftp.SFTPClient
import net.schmizz.sshj.sftp.SFTPEngine
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.EnumSet
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

/**
 * An authenticated sshj connection: opens exec, shell and SFTP channels with the environment
 * variables of [config], and holds the forwardings [config] asks for from the start.
 */
internal class SshjSshConnection(
  val config: SshConnectionConfig,
  private val sshClient: SSHClient,
  override val user: String,
  private val executor: ExecutorService,
) : SshSession, SshSessionChannelFactory {
  override val host: String get() = config.host
  override val port: Int get() = config.port

  /**
   * Kept so that disconnect can close their server sockets; remote forwardings are not tracked
   * here.
   */
  private val localForwarders = mutableListOf<LocalPortForwarder>()

  init {
    try {
      for (forward in config.initialLocalTcpForwardings) {
        // An empty bind address means localhost. With bindPort 0 the OS picks a free port, and
        // serverSocket.localPort carries that port into Parameters.
        val serverSocket = ServerSocket(forward.bindPort, 50, InetAddress.getByName(forward.bindAddress.ifEmpty { "localhost" }))
        val forwarder = sshClient.newLocalPortForwarder(
          Parameters(forward.bindAddress, serverSocket.localPort, forward.host, forward.port), serverSocket)
        localForwarders.add(forwarder)
        // listen() blocks until the forwarder is closed, so each forwarder runs as its own
        // executor task. Its IOException after close is only logged.
        executor.execute {
          try {
            forwarder.listen()
          }
          catch (e: IOException) {
            SSHJ_LOG.debug("Local forwarding $forward of $this ended: $e")
          }
        }
      }
      for (forward in config.initialRemoteTcpForwardings) {
        // The server listens on the bind address and port; each connection it accepts is forwarded
        // from this side to host:port.
        sshClient.remotePortForwarder.bind(RemotePortForwarder.Forward(forward.bindAddress, forward.bindPort),
                                           SocketForwardingConnectListener(InetSocketAddress(forward.host, forward.port)))
      }
    }
    catch (e: IOException) {
      // Also closes the forwarders started so far and the executor, so a partly set up connection
      // does not linger.
      disconnect()
      throw SshException("Failed to set up port forwarding for $user@$host:$port: ${e.message}", e)
    }
  }

  /**
   * A connected client that has not finished authentication does not count as connected.
   */
  override val isConnected: Boolean get() = sshClient.isConnected && sshClient.isAuthenticated

  override fun disconnect() {
    for (forwarder in localForwarders) {
      runCatching { forwarder.close() }
    }
    try {
      sshClient.disconnect()
    }
    finally {
      // In finally, so the listen loops and stream pumps are interrupted even when the sshj
      // disconnect throws.
      executor.shutdownNow()
    }
  }

  override fun <R : SshChannel> openChannel(creator: (SshSessionChannelFactory) -> R): R = creator(this)

  override fun openExecChannel(config: ExecChannelConfig): ExecChannel = opening(config.timeout.toLong(), config.timeoutUnit) {
    startSession(config.allocatePty) { session -> SshjExecChannel(session.exec(config.command), config.redirectErrorStream, executor) }
  }

  override fun openShellChannel(config: ShellChannelConfig): ShellChannel = opening(config.timeout, config.timeoutUnit) {
    startSession(config.allocatePty) { session -> SshjShellChannel(session.startShell()) }
  }

  /**
   * With an explicit command, the SFTP engine gets its sessions from a factory that runs that
   * command in place of the `sftp` subsystem. Without one, the client itself is the factory.
   */
  override fun openSftpChannel(config: SftpChannelConfig): SftpChannel = opening(config.timeout, config.timeoutUnit) {
    val command = config.explicitCommand?.command
    val sessionFactory = if (command == null) sshClient else object : SessionFactory {
      override fun startSession(): Session = CommandAsSftpSession(sshClient.startSession(), command)
      override fun getRemoteSocketAddress() = sshClient.remoteSocketAddress
    }
    // init() exchanges the SFTP version over the new session before the client is used.
    SshjSftpChannel(SFTPClient(SFTPEngine(sessionFactory).init()))
  }

  private fun <T> startSession(allocatePty: Boolean, start: (Session) -> T): T {
    val session = if (config.forwardAgent) sshClient.startSessionWithAgentForwarding() else sshClient.startSession()
    try {
      if (allocatePty) session.allocateDefaultPTY()
      // A cookie that cannot be made only skips X11; the session still opens.
      config.x11Forwarding?.let { x11 ->
        val cookie = try {
          x11.makeMitMagicCookie()
        }
        catch (e: Exception) {
          SSHJ_LOG.warn("No X11 forwarding for $user@$host:$port: failed to make a cookie", e)
          null
        }
        if (cookie != null) session.reqX11Forwarding(X11Forwarding.MIT_MAGIC_COOKIE, cookie, x11.screen)
      }
      for (variable in config.environmentVariables) {
        val values = when (variable) {
          is EnvironmentVariable.Certain -> mapOf(variable.name to variable.value)
          // As in OpenSSH, a SendEnv name may hold the wildcards * and ?; each matching local variable is sent.
          is EnvironmentVariable.Inherit -> {
            // Each piece between wildcards is quoted literally, '*' becomes ".*" and '?' becomes
            // ".". For example, "LC_*" matches LC_ALL, and because matches() needs a whole-name
            // match, "LANG" matches only LANG.
            val pattern = Regex(variable.name.split('*').joinToString(".*") { it.split('?').joinToString(".") { part -> Regex.escape(part) } })
            EnvironmentUtil.getEnvironmentMap().filterKeys(pattern::matches)
          }
        }
        for ((name, value) in values) {
          try {
            session.setEnvVar(name, value)
          }
          catch (e: ConnectionException) {
            // Servers accept only the variables they are told to (AcceptEnv); the rest are dropped.
            SSHJ_LOG.debug("$user@$host:$port did not accept the environment variable $name: $e")
          }
        }
      }
      // Any failure here or inside start closes the session and is rethrown, so a failed open
      // leaves no session open on the server.
      return start(session)
    }
    catch (e: Throwable) {
      runCatching { session.close() }
      throw e
    }
  }

  private fun <T> opening(timeout: Long, unit: TimeUnit, body: () -> T): T {
    try {
      // A timeout of zero or below runs the open on the calling thread with no limit.
      if (timeout <= 0) return body()
      try {
        return CompletableFuture.supplyAsync(body, executor).get(timeout, unit)
      }
      catch (e: ExecutionException) {
        // Unwraps the failure so the handlers below see sshj's own exception rather than the
        // executor's wrapper.
        throw e.cause ?: e
      }
      catch (e: TimeoutException) {
        throw SshException("Opening a channel to $user@$host:$port took longer than $timeout ${unit.name.lowercase()}", e)
      }
    }
    catch (e: OpenFailException) {
      // OpenFailException is an IOException in sshj, so it has to be caught before the general
      // IOException handler.
      throw ChannelSshTransportException("$user@$host:$port refused to open a channel: ${e.message}", e)
    }
    catch (e: SshException) {
      // SshException leaves unchanged, including the timeout one thrown just above, before the
      // broader IOException handler can wrap it.
      throw e
    }
    catch (e: IOException) {
      throw SshException("Failed to open a channel to $user@$host:$port: ${e.message}", e)
    }
  }

  override fun toString(): String = "SshjSshConnection($user@$host:$port)"
}

private class SshjExecChannel(private val command: Session.Command, redirectErrorStream: Boolean, executor: ExecutorService) : ExecChannel {
  /**
   * With redirection, stdout and stderr are read by two executor tasks into one stream, and
   * errorStream stays empty.
   */
  override val inputStream: InputStream =
    if (redirectErrorStream) MergedInputStream(listOf(command.inputStream, command.errorStream), executor) else command.inputStream
  override val errorStream: InputStream = if (redirectErrorStream) InputStream.nullInputStream() else command.errorStream
  override val outputStream: OutputStream get() = command.outputStream
  override val exitStatus: Int? get() = command.exitStatus
  override val isConnected: Boolean get() = command.isOpen

  /**
   * A closed command returns true at once. A join that times out comes back as ConnectionException
   * caused by TimeoutException and returns false; any other ConnectionException counts as ended.
   */
  override fun waitFor(timeout: Long, unit: TimeUnit): Boolean {
    if (!command.isOpen) return true
    try {
      command.join(timeout, unit)
    }
    catch (e: ConnectionException) {
      if (e.cause is TimeoutException) return false
    }
    return true
  }

  override fun kill() {
    // Each step ignores its own failure, so close runs even when the signal cannot be sent.
    runCatching { command.signal(Signal.KILL) }
    runCatching { close() }
  }

  override fun close() {
    command.close()
  }

  override fun toString(): String = "SshjExecChannel(${command.id})"
}

private class SshjShellChannel(private val shell: Session.Shell) : ShellChannel {
  override val inputStream: InputStream get() = shell.inputStream
  override val errorStream: InputStream get() = shell.errorStream
  override val outputStream: OutputStream get() = shell.outputStream
  override val isConnected: Boolean get() = shell.isOpen

  override fun close() {
    shell.close()
  }
}

private class SshjSftpChannel(private val client: SFTPClient) : SftpChannel {
  override val isConnected: Boolean get() = client.sftpEngine.subsystem.isOpen

  /**
   * The server's listing includes "." and "..", which are dropped so only entries remain.
   */
  override fun list(path: String): List<String> = client.ls(path).map { it.name }.filter { it != "." && it != ".." }

  override fun read(path: String): ByteArray = client.open(path, EnumSet.of(OpenMode.READ)).use { file ->
    file.RemoteFileInputStream().use { it.readBytes() }
  }

  override fun write(path: String, content: ByteArray) {
    // CREAT and TRUNC make the write replace any existing file's content entirely.
    client.open(path, EnumSet.of(OpenMode.WRITE, OpenMode.CREAT, OpenMode.TRUNC)).use { file ->
      file.RemoteFileOutputStream().use { it.write(content) }
    }
  }

  override fun close() {
    client.close()
  }
}

/** A session whose `sftp` subsystem is served by running [command] instead. */
private class CommandAsSftpSession(private val session: Session, private val command: String) : Session by session {
  override fun startSubsystem(name: String): Session.Subsystem {
    val exec = session.exec(command)
    // All Channel calls go to the exec command; only the exit status is added to satisfy
    // Subsystem.
    return object : Session.Subsystem, Channel by exec {
      override fun getExitStatus(): Int? = exec.exitStatus
    }
  }
}

/** Reads several streams as one, in the order their bytes arrive; ends when all of them have. */
private class MergedInputStream(sources: List<InputStream>, executor: ExecutorService) : InputStream() {
  /**
   * Chunks from all sources, in arrival order. running counts the pump tasks still reading.
   */
  private val chunks = LinkedBlockingQueue<ByteArray>()
  private val running = AtomicInteger(sources.size)
  private var current = ByteArray(0)
  private var position = 0

  init {
    for (source in sources) {
      executor.execute {
        try {
          val buffer = ByteArray(8192)
          while (true) {
            val count = source.read(buffer)
            if (count < 0) break
            // Copies exactly count bytes, since the buffer is reused for the next read.
            chunks.put(buffer.copyOf(count))
          }
        }
        catch (_: IOException) {
        }
        finally {
          // Only the last pump to finish queues END, so the reader sees the end only once every
          // source has ended. A source that fails with IOException just ends early.
          if (running.decrementAndGet() == 0) chunks.put(END)
        }
      }
    }
  }

  override fun read(): Int {
    val one = ByteArray(1)
    // The mask maps byte 0xFF to 255, so only the end of the stream returns -1.
    return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (len == 0) return 0
    // Blocks on take until a non-empty chunk or END arrives. END is compared by identity, so an
    // empty chunk from a source is skipped rather than taken for the end. Once END is current,
    // every later read returns -1.
    while (position == current.size) {
      if (current === END) return -1
      current = chunks.take()
      position = 0
    }
    val count = minOf(len, current.size - position)
    System.arraycopy(current, position, b, off, count)
    position += count
    return count
  }

  /**
   * Counts only the bytes left in the chunk in hand, not those still queued.
   */
  override fun available(): Int = current.size - position

  private companion object {
    val END = ByteArray(0)
  }
}
