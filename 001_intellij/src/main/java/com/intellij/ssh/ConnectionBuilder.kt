/*
 * Collects the settings for an SSH connection to one host through setters that each return the
 * same builder. It then turns them into a SessionConfig, which the connect, SFTP, exec and shell
 * entry points hand to other services. Connection-config modifiers pile up in call order and go to
 * SshConnectionConfigService together with the OpenSSH-parsing flag. The config is rebuilt on
 * every request, so nothing is cached. A password provider must be set before anything that builds
 * a session config.
 */
package com.intellij.ssh

import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.NlsSafe
import com.intellij.ssh.SftpChannelConfig.SftpCommand
import com.intellij.ssh.channels.SftpChannel
import com.intellij.ssh.config.SshConfigParseException
import com.intellij.ssh.config.SshConnectionConfig
import com.intellij.ssh.config.SshConnectionConfigService
import com.intellij.ssh.interaction.SshPasswordProvider
import com.intellij.util.EventDispatcher
import java.util.concurrent.TimeUnit

/**
 * Allows to configure SshConnectionConfig, SessionConfig and the channel configs
 */
class ConnectionBuilder(val host: String) {
  /**
   * Kept in append order and passed whole to the config service on every build; calling a setter
   * again adds another entry rather than replacing one.
   */
  private val sshConnectionConfigModifiers: MutableList<(SshConnectionConfig) -> SshConnectionConfig> = mutableListOf()

  private var sshPasswordProvider: SshPasswordProvider? = null
  private var disconnectTrigger: EventDispatcher<ForceDisconnectListener>? = null
  private var sshBackendLibrary: SshBackendLibrary = SshBackendLibrary.get()
  /**
   * Taken from the calling thread's global indicator when the builder is created, so it may be
   * null unless withProgressIndicator replaces it.
   */
  private var progressIndicator: ProgressIndicator? = ProgressManager.getGlobalProgressIndicator()
  private var useOpenSshConfig: Boolean = true

  fun withSshPasswordProvider(value: SshPasswordProvider): ConnectionBuilder {
    sshPasswordProvider = value
    return this
  }

  @JvmOverloads
  fun withConnectionTimeout(
    timeout: Long,
    timeUnit: TimeUnit = TimeUnit.SECONDS,
  ) = withSshConnectionConfig(ConnectionBuilderWithConnectionTimeoutClosure(timeout, timeUnit))

  fun withParsingOpenSSHConfig(value: Boolean): ConnectionBuilder {
    useOpenSshConfig = value
    return this
  }

  fun withSshConnectionConfig(modifier: (SshConnectionConfig) -> SshConnectionConfig): ConnectionBuilder {
    sshConnectionConfigModifiers += modifier
    return this
  }

  fun withDisconnectTrigger(value: EventDispatcher<ForceDisconnectListener>?): ConnectionBuilder {
    disconnectTrigger = value
    return this
  }

  fun withSshBackendLibrary(value: SshBackendLibrary): ConnectionBuilder {
    sshBackendLibrary = value
    return this
  }

  fun withProgressIndicator(value: ProgressIndicator?): ConnectionBuilder {
    progressIndicator = value
    return this
  }

  val userHostPort: String
    get() {
      // Builds a full connection config on each read, so this getter can throw
      // SshConfigParseException.
      val config = this.buildConnectionConfig()
      // An empty user drops the "@" part: user "dev", host "h", port 22 gives "dev@h:22", while an
      // empty user gives "h:22".
      return "${config.user.takeIf { it.isNotEmpty() }?.plus("@") ?: ""}${config.host}:${config.port}"
    }

  @JvmOverloads
  @Throws(SshException::class)
  fun connect(timeoutInSeconds: Long, timeUnit: TimeUnit = TimeUnit.SECONDS): SshSession {
    // The timeout modifier is appended to this builder and stays in effect for any later build
    // from it.
    return withConnectionTimeout(timeoutInSeconds, timeUnit).buildSessionConfig().connect()
  }

  @Throws(SshException::class)
  fun connect(): SshSession = buildSessionConfig().connect()

  /**
   * Checks if the server is available with the specified configuration and credentials.
   *
   * @param addToPool if true then this connection will be added to the pool
   *
   * @return true if the server is capable of authenticating with the given credentials.
   */
  @JvmOverloads
  @Throws(SshException::class)
  fun checkCanAuthenticate(addToPool: Boolean = false): Boolean =
    buildSessionConfig().checkCanAuthenticate(addToPool)

  @Throws(SshException::class)
  fun openSftpChannel(timeoutInSeconds: Int = 0,
                      explicitCommand: SftpCommand? = null): SftpChannel {
    // A timeout of 0 is passed through unchanged as seconds.
    val channelConfig = SftpChannelConfig(explicitCommand, timeoutInSeconds.toLong(), TimeUnit.SECONDS)
    return service<SshConnectionService>()
      .sftp(sessionConfig = buildSessionConfig(),
            channelConfig = channelConfig)
  }

  @JvmOverloads
  @Throws(SshException::class)
  fun openSftpChannel(timeoutInSeconds: Int = 0): SftpChannel = openSftpChannel(timeoutInSeconds, null)

  @JvmOverloads
  @Throws(SshException::class)
  fun openFailSafeSftpChannel(timeoutInSeconds: Int = 0,
                              explicitCommand: SftpCommand? = null): SftpChannel {
    // Same channel config as openSftpChannel, but the request goes through failSafeSftp instead of
    // sftp.
    val channelConfig = SftpChannelConfig(explicitCommand, timeoutInSeconds.toLong(), TimeUnit.SECONDS)
    return service<SshConnectionService>()
      .failSafeSftp(sessionConfig = buildSessionConfig(),
                    channelConfig = channelConfig)
  }

  @Throws(SshConfigParseException::class)
  fun execBuilder(@NlsSafe command: String) = ExecBuilder(this.buildSessionConfig(), command)

  @Throws(SshConfigParseException::class)
  fun shellBuilder() = ShellChannelBuilder(sessionConfig = buildSessionConfig())

  @Throws(SshConfigParseException::class)
  fun buildConnectionConfig(): SshConnectionConfig {
    // Returns whatever the service derives from the host, the OpenSSH flag and all modifiers
    // collected so far.
    return SshConnectionConfigService.getInstance().get(host, useOpenSshConfig, sshConnectionConfigModifiers)
  }

  @Throws(SshConfigParseException::class)
  fun buildSessionConfig(): SessionConfig {
    // Fails with IllegalStateException when no password provider was set, so the !! below is
    // reached only after a provider exists.
    check(sshPasswordProvider != null) { "Forgotten sshPasswordProvider" }
    return SessionConfig(
      host = host,
      connectionConfig = buildConnectionConfig(),
      passwordProvider = sshPasswordProvider!!,
      sshBackendLibrary = sshBackendLibrary,
      progressIndicator = progressIndicator,
      disconnectTrigger = disconnectTrigger
    )
  }
}
