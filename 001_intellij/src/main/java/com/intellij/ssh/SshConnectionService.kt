/*
 * Pools SSH connections by session settings and opens sessions and exec, SFTP and shell channels
 * from them. It also builds connectors to an SSH authentication agent. Every public connect or
 * channel call goes through getOrCreateSshConnection, which turns the SessionConfig into an
 * SshSessionKey and creates at most one connection per key. On Windows the agent connector comes
 * from a named pipe or Pageant, and elsewhere from a UNIX socket path. Only the connector for the
 * default path is cached, under sshAgentProxyLock. A failure to build a connector is logged, shown
 * as a warning balloon and returned as null. dispose drops the cached connector, disposes each
 * pooled connection and empties the pool.
 */
package com.intellij.ssh

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.ssh.SshBundle.message
import com.intellij.ssh.channels.ExecChannel
import com.intellij.ssh.channels.SftpChannel
import com.intellij.ssh.channels.ShellChannel
import com.intellij.ssh.channels.SshChannel
import com.intellij.ssh.impl.SshConnection
import com.intellij.ssh.impl.channels.FailSafeSftpChannel
import com.intellij.util.EnvironmentUtil
import com.intellij.util.messages.Topic
import com.jcraft.jsch.agentproxy.AgentProxyException
import com.jcraft.jsch.agentproxy.Connector
import com.jcraft.jsch.agentproxy.connector.PageantConnector
import com.jcraft.jsch.agentproxy.connector.SSHAgentConnector
import com.jcraft.jsch.agentproxy.usocket.JNAUSocketFactory
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.TestOnly
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

@Service
class SshConnectionService : Disposable {
  interface Listener {
    fun sessionOrChannelRequested(userName: String, host: String, port: Int)
  }

  private val sshConnectionsGroup = NotificationGroup.balloonGroup(
    "SSH Connections",
    message("ssh.connections.notifications.group.title")
  )

  /**
   * A concurrent map, so computeIfAbsent creates a connection once per key even when several
   * threads connect with equal configs.
   */
  private val pool: ConcurrentHashMap<SshSessionKey, SshConnection> = ConcurrentHashMap()
  private val sshAgentProxyLock = Any()

  private val pageantName = "Pageant"
  private val sshAgentName = "ssh-agent"

  /**
   * Connector for the default agent paired with a label naming it. It is read and written only
   * while holding sshAgentProxyLock.
   */
  private var agentProxyConnector: Pair<Connector, String>? = null

  companion object {
    internal val LOG = Logger.getInstance(SshConnectionService::class.java)

    @JvmStatic
    fun getInstance(): SshConnectionService = service()

    val TOPIC = Topic.create("SshConnectionService", Listener::class.java)
    private const val SSH_AUTH_SOCK = "SSH_AUTH_SOCK"
  }

  /**
   * Outside code reaches getAgentProxyConnector through this object; a null path selects the
   * default, cached agent.
   */
  val agentProxyConnectorFactory: AgentProxyConnectorFactory = object : AgentProxyConnectorFactory {
    override fun get(path: String?): Pair<Connector, String>? {
      return this@SshConnectionService.getAgentProxyConnector(path)
    }

    override fun toString(): String {
      return "<AgentProxyConnectionFactory of ${this@SshConnectionService}}>"
    }
  }

  /**
   * The cached connector is cleared under the lock, so the next request builds a fresh one.
   */
  override fun dispose() {
    synchronized(sshAgentProxyLock) {
      agentProxyConnector = null
    }

    LOG.debug("Disconnecting SSH connections on ${SshConnectionService::class.java} dispose")
    pool.forEach { (_, ssh) -> ssh.dispose() }
    pool.clear()
  }

  @TestOnly
  fun reset() {
    dispose()
  }

  /**
   * The first null-path call builds a connector from SSH_AUTH_SOCK and caches it, and later
   * null-path calls reuse it. A failed build stores null, so the next call tries again and
   * notifies again. A non-null path builds a new connector each time and leaves the cache
   * untouched.
   */
  private fun getAgentProxyConnector(path: String?): Pair<Connector, String>? = synchronized(sshAgentProxyLock) {
    if (path == null) {
      agentProxyConnector ?: createSshAgentConnector(null).also {
        agentProxyConnector = it
      }
    } else {
      createSshAgentConnector(path)
    }
  }

  /**
   * On Windows it tries the named-pipe agent when the openssh.agent.windows registry flag is on
   * and the pipe is available, and otherwise falls back to Pageant. Other systems use a UNIX
   * socket at the given path, or at SSH_AUTH_SOCK when the path is null.
   */
  private fun createSshAgentConnector(customUnixSocketPath: String?): Pair<Connector, String>? {
    LOG.debug("Creating authentication agent connector")
    if (SystemInfo.isWindows) {
      if (Registry.`is`("openssh.agent.windows")) {
        val namedPipeAgentConnector = NamedPipeAgentConnector.getInstance()

        if (namedPipeAgentConnector.isAvailable) {
          return namedPipeAgentConnector to namedPipeAgentConnector.name
        }
      }

      try {
        return PageantConnector() to "pageant"
      }
      catch (e: AgentProxyException) {
        logAgentProxyException(pageantName, e)
        notifyAgentProxyCreationFailure(pageantName, e.message)
      }
    }
    else {
      val pathToAuthSock: String
      if (customUnixSocketPath != null) {
        // A custom path that does not exist is rejected before any connector is built, and the
        // notification names the path.
        if (!Files.exists(Paths.get(customUnixSocketPath)) || customUnixSocketPath.isEmpty()) {
          LOG.info("Path $customUnixSocketPath to SSH agent socket is incorrect")
          notifyAgentProxyCreationFailure(sshAgentName,
                                          message("ssh.connection.service.0.path.to.auth.socket.is.incorrect", customUnixSocketPath))
          return null
        }
        pathToAuthSock = customUnixSocketPath
        LOG.debug("UNIX-domain socket by path $customUnixSocketPath will be used to connect to authentication agent")
      }
      else {
        pathToAuthSock = getSshAuthSock()
        // Empty means neither the test override nor the environment gave a socket path.
        if (pathToAuthSock.isEmpty()) {
          LOG.info("SSH_AUTH_SOCK environment variable is not defined")
          notifyAgentProxyCreationFailure(sshAgentName,
                                          message("ssh.connection.service.0.environment.variable.is.not.defined", SSH_AUTH_SOCK))
          return null
        }
        LOG.debug("UNIX-domain socket $pathToAuthSock defined in environment variable SSH_AUTH_SOCK will be used to connect to authentication agent")
      }

      try {
        return SSHAgentConnector(JNAUSocketFactory(), pathToAuthSock) to "ssh-agent[$pathToAuthSock]"
      }
      catch (e: AgentProxyException) {
        logAgentProxyException(sshAgentName, e)
        notifyAgentProxyCreationFailure(sshAgentName, e.message)
      }
    }
    // Reached on either platform only after an AgentProxyException has been caught, logged and
    // notified.
    return null
  }

  private fun logAgentProxyException(authAgentName: String, e: AgentProxyException) {
    // Logs the full stack trace only at debug level; otherwise it writes one info line with the
    // exception text.
    if (LOG.isDebugEnabled) {
      LOG.debug("Failed to create $authAgentName proxy", e)
    }
    else {
      LOG.info("Failed to create $authAgentName proxy: $e")
    }
  }

  /**
   * The HTML body states the agent name and error text, then says the agent is disabled for
   * key-based authentication. The balloon is posted with no project.
   */
  private fun notifyAgentProxyCreationFailure(@NlsSafe authAgentName: String, @Nls(capitalization = Nls.Capitalization.Sentence) errorMessage: String?) {
    val content = HtmlBuilder()
      .append(message("ssh.connection.service.unable.to.connect.to.0.1", authAgentName, errorMessage))
      .br()
      .append("\n\n")
      .append(message("ssh.connection.service.using.0.during.ssh.key.based.authentication.process.disabled", authAgentName))
      .wrapWithHtmlBody()
      .toString()

    sshConnectionsGroup.createNotification(
      message("ssh.connection.service.notification.title.authentication.using", authAgentName),
      content,
      NotificationType.WARNING
    ).notify(null)
  }

  private fun getOrCreateSshConnection(sessionConfig: SessionConfig): SshConnection {
    val key = SshSessionKey(sessionConfig)

    // Configs that map to equal keys share one connection; the closure runs only when the key is
    // missing.
    return pool.computeIfAbsent(key, SshConnectionServiceGetOrCreateSshConnectionClosure(key))
  }

  @Throws(SshException::class)
  fun connect(sessionConfig: SessionConfig): SshSession = getOrCreateSshConnection(sessionConfig).getSshSession(sessionConfig)

  /**
   * addToPool is passed on to the connection and defaults to false.
   */
  @JvmOverloads
  @Throws(SshException::class)
  fun checkCanAuthenticate(sessionConfig: SessionConfig, addToPool: Boolean = false): Boolean {
    return getOrCreateSshConnection(sessionConfig).checkCanAuthenticate(sessionConfig, addToPool)
  }

  @Throws(SshException::class)
  fun exec(sessionConfig: SessionConfig, channelConfig: ExecChannelConfig): ExecChannel {
    return getOrCreateSshConnection(sessionConfig).openChannel(sessionConfig, SshConnectionServiceExecClosure(channelConfig))
  }

  @Throws(SshException::class)
  fun sftp(sessionConfig: SessionConfig, channelConfig: SftpChannelConfig): SftpChannel {
    return getOrCreateSshConnection(sessionConfig).openChannel(sessionConfig, SshConnectionServiceSftpClosure(channelConfig))
  }

  @Throws(SshException::class)
  fun failSafeSftp(sessionConfig: SessionConfig, channelConfig: SftpChannelConfig): SftpChannel {
    // The lambda opens a new channel through sftp each time it is called; when that happens is up
    // to FailSafeSftpChannel.
    return FailSafeSftpChannel { sftp(sessionConfig, channelConfig) }
  }

  @Throws(SshException::class)
  fun shell(sessionConfig: SessionConfig, channelConfig: ShellChannelConfig): ShellChannel {
    return openChannel(sessionConfig, SshConnectionServiceShellClosure(channelConfig))
  }

  @Throws(SshException::class)
  private fun <R : SshChannel> openChannel(sessionConfig: SessionConfig, channelCreator: (SshSessionChannelFactory) -> R): R {
    return getOrCreateSshConnection(sessionConfig).openChannel(sessionConfig, channelCreator)
  }

  /**
   * Builds a new list on each read, joining the sessions of every pooled connection.
   */
  @get:ApiStatus.Internal
  val sessions: List<SshSession>
    get() = pool.flatMap { it.value.getSessions() }

  /**
   * The test override wins over the environment map, and a missing variable becomes an empty
   * string.
   */
  private fun getSshAuthSock(): String {
    val sockFromNewShellProc = EnvironmentUtil.getEnvironmentMap()[SSH_AUTH_SOCK]
    return overridenSshAuthSock ?: sockFromNewShellProc.orEmpty()
  }

  /**
   * Volatile, so a value set by a test is seen by threads that build connectors.
   */
  @Volatile
  private var overridenSshAuthSock: String? = null

  /**
   * Overrides the value of the SSH_AUTH_SOCK environment variable.
   *
   * @param value the overriding value; `null` reverts to the real environment value
   */
  @TestOnly
  @Suppress("unused")
  fun overrideSshAuthSock(value: String?) {
    overridenSshAuthSock = value
  }
}
