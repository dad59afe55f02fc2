/*
 * Holds every setting needed to open one SSH connection as an immutable value. Callers build it
 * either through the full primary constructor or through the host-only constructor, which fills in
 * fixed defaults. Changes are made with copy, which yields a new instance. The companion offers a
 * static copy-style entry point that has no environment-variable parameter and forwards to copy.
 */
package com.intellij.ssh.config

import com.intellij.remote.SshConnectionConfigPatch
import com.intellij.ssh.OpenSshLikeHostKeyVerifier
import com.intellij.ssh.SshHostKeyVerifier
import com.intellij.ssh.X11Forwarding
import com.intellij.util.SystemProperties
import java.nio.file.Path
import java.time.Duration

/**
 * Being a data class, equals, hashCode and copy cover all nineteen properties, so two configs
 * differing only in, for example, cipher order are not equal.
 */
data class SshConnectionConfig(
  val authMethods: AuthMethods,
  val ciphers: List<String>,
  val compression: Boolean,
  val connectTimeout: Duration?,
  val forwardAgent: Boolean,
  val environmentVariables: List<EnvironmentVariable>,
  val host: String,
  val hostKeyAlgorithms: List<String>,
  val hostKeyVerifier: SshHostKeyVerifier,
  val identityAgent: IdentityAgent?,
  val initialLocalTcpForwardings: List<OpenSshConfigForwardInfo>,
  val initialRemoteTcpForwardings: List<OpenSshConfigForwardInfo>,
  val kexAlgorithms: List<String>,
  val macs: List<String>,
  val port: Int,
  val proxyConfig: SshProxyConfig?,
  val serverAlive: ServerAlive?,
  val user: String,
  val x11Forwarding: X11Forwarding?,
) {
  /**
   * Only the host is varied. Compression and agent forwarding are off, and the list fields start
   * empty or take the shared default algorithm lists. Every nullable option is null, the port is
   * 22 and the user is the current system user name. Host keys are checked against the default
   * known-hosts files, with StrictHostKeyChecking set to ASK.
   */
  constructor(host: String) : this(
    authMethods = AuthMethods.createDefault(),
    ciphers = defaultCiphers,
    compression = false,
    connectTimeout = null,
    forwardAgent = false,
    environmentVariables = listOf(),
    host = host,
    hostKeyAlgorithms = defaultHostKeyAlgorithms,
    hostKeyVerifier = OpenSshLikeHostKeyVerifier(
      OpenSSHConfigUtil.getDefaultKnownHostsFiles().map(Path::toFile),
      SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking.ASK, false
    ),
    identityAgent = null,
    initialLocalTcpForwardings = listOf(),
    initialRemoteTcpForwardings = listOf(),
    kexAlgorithms = defaultKexAlgorithms,
    macs = defaultMacs,
    port = 22,
    proxyConfig = null,
    serverAlive = null,
    user = SystemProperties.getUserName(),
    x11Forwarding = null
  )

  /**
   * The static copy function takes no environmentVariables argument, so the result keeps the
   * receiver's environment variables. JvmStatic exposes it as a static method on the class for JVM
   * callers.
   */
  companion object {
    // Old synthetic copy signature without environmentVariables; the trailing mask and marker arguments are ignored.
    @Deprecated("Kept for backward compatibility with some plugins, enen though it is not a public API. Don't use it.")
    @JvmStatic
    fun `copy$default`(
      sshConnectionConfig: SshConnectionConfig,
      authMethods: AuthMethods,
      ciphers: List<String>,
      compression: Boolean,
      connectTimeout: Duration?,
      forwardAgent: Boolean,
      host: String,
      hostKeyAlgorithms: List<String>,
      hostKeyVerifier: SshHostKeyVerifier,
      identityAgent: IdentityAgent?,
      initialLocalTcpForwardings: List<OpenSshConfigForwardInfo>,
      initialRemoteTcpForwardings: List<OpenSshConfigForwardInfo>,
      kexAlgorithms: List<String>,
      macs: List<String>,
      port: Int,
      proxyConfig: SshProxyConfig?,
      serverAlive: ServerAlive?,
      user: String,
      x11Forwarding: X11Forwarding?,
      ignored1: Int,
      ignored2: Any?,
    ): SshConnectionConfig =
      sshConnectionConfig.copy(
        authMethods = authMethods,
        ciphers = ciphers,
        compression = compression,
        connectTimeout = connectTimeout,
        forwardAgent = forwardAgent,
        host = host,
        hostKeyAlgorithms = hostKeyAlgorithms,
        hostKeyVerifier = hostKeyVerifier,
        identityAgent = identityAgent,
        initialLocalTcpForwardings = initialLocalTcpForwardings,
        initialRemoteTcpForwardings = initialRemoteTcpForwardings,
        kexAlgorithms = kexAlgorithms,
        macs = macs,
        port = port,
        proxyConfig = proxyConfig,
        serverAlive = serverAlive,
        user = user,
        x11Forwarding = x11Forwarding
      )
  }
}
