/*
 * Derives a connection config from a base SshConnectionConfig by overlaying values taken from
 * RemoteCredentials: user, port, proxy, authentication methods, host key verifier and keep-alive.
 * The result is a copy of the source with those fields replaced. The differences between source
 * and result are logged at debug level.
 */
@file:JvmName("RemoteCredentialsSshConnectionConfig")

package com.intellij.ssh.config

import com.intellij.credentialStore.Credentials
import com.intellij.openapi.diagnostic.Logger
import com.intellij.remote.AuthType
import com.intellij.remote.RemoteCredentials
import com.intellij.remote.SshConnectionConfigPatch
import com.intellij.remote.SshConnectionConfigPatch.ProxyParams
import com.intellij.ssh.OpenSshLikeHostKeyVerifier
import com.intellij.ssh.PromiscuousSshHostKeyVerifier
import java.nio.file.Path
import java.nio.file.Paths

private val LOG = Logger.getInstance(SshConnectionConfig::class.java)

fun RemoteCredentials.changeSshConnectionConfig(source: SshConnectionConfig): SshConnectionConfig {
  // An empty or null user name in the credentials keeps the source user.
  val user = userName?.ifEmpty { null } ?: source.user
  // The port always comes from the credentials. Unlike the other fields, it has no fallback to the
  // source.
  val port = port
  val proxyConfig = connectionConfigPatch?.proxyParams?.let { proxyInfo ->
    val proxyAuthData = proxyInfo.authData?.takeIf {
      it.authType != ProxyParams.ProxyAuthData.ProxyAuthType.NO_AUTHORIZATION
    }?.run {
      Credentials(username, password)
    }
    when (proxyInfo.proxyType) {
      ProxyParams.Type.HTTP -> SshProxyConfig.HTTP(proxyInfo.proxyHost, proxyInfo.proxyPort, proxyAuthData)
      ProxyParams.Type.SOCKS -> SshProxyConfig.SOCKS(proxyInfo.proxyHost, proxyInfo.proxyPort, proxyAuthData)
      // Null here also falls through to `source.proxyConfig` below, as does a missing patch.
      ProxyParams.Type.NO_PROXY -> null
      ProxyParams.Type.IDE_WIDE_PROXY -> SshIdeGlobalProxyGetter.getInstance().getIdeWideProxy(host, port)
    }
  } ?: source.proxyConfig
  // Methods derived from the credentials type are combined with `source.authMethods` via `+`.
  // OPEN_SSH contributes nothing of its own.
  val authMethods = when (authType) {
    AuthType.PASSWORD -> {
      AuthMethod.Password + AuthMethod.KeyboardInteractive + AuthMethod.PublicKey(arrayOf(), AuthMethod.PublicKey.Agent.NO)
    }
    AuthType.KEY_PAIR -> {
      // An empty private key path gives a public key method with no files and the agent disabled.
      AuthMethod.PublicKey(listOfNotNull(privateKeyFile.ifEmpty { null }?.let(Paths::get)), AuthMethod.PublicKey.Agent.NO).toAuthMethods()
    }
    // Nothing is added here, so only source.authMethods apply.
    AuthType.OPEN_SSH -> AuthMethods.empty
  } + source.authMethods

  val hostKeyVerifier = when {
    // Skipping verification overrides both the patch and the source verifier.
    isSkippingHostKeyVerification -> PromiscuousSshHostKeyVerifier
    else -> {
      val patchedVerifier = connectionConfigPatch?.hostKeyVerifier?.run {
        val sourceVerifier = source.hostKeyVerifier as? OpenSshLikeHostKeyVerifier
        // Each field is taken from the patch first, then from the source verifier if it is
        // OpenSSH-like, then from a default: the default known hosts files, ASK, no hashing and
        // dialogs allowed.
        OpenSshLikeHostKeyVerifier(
          knownHostsFiles = sourceVerifier?.knownHostsFiles ?: OpenSSHConfigUtil.getDefaultKnownHostsFiles().map(Path::toFile),
          strictHostKeyChecking = strictHostKeyChecking ?: sourceVerifier?.strictHostKeyChecking
          ?: SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking.ASK,
          hashKnownHosts = hashKnownHosts ?: sourceVerifier?.hashKnownHosts ?: false,
          allowDialogs = sourceVerifier?.allowDialogs ?: true,
        )
      }
      patchedVerifier ?: source.hostKeyVerifier
    }
  }

  // A patched interval always gets a count max of 3. Without one, the source keep-alive is kept.
  val serverAlive = connectionConfigPatch?.serverAliveInterval?.let { ServerAlive(it, 3) } ?: source.serverAlive

  val result = source.copy(
    user = user,
    port = port,
    proxyConfig = proxyConfig,
    authMethods = authMethods,
    hostKeyVerifier = hostKeyVerifier,
    serverAlive = serverAlive
  )

  // Renders one line per differing entry. An empty string means the credentials changed nothing.
  val diffStr = sshConnectionConfigDiff(source, result).joinToString(
    "\n",
    transform = RemoteCredentialsSshConnectionConfigChangeSshConnectionConfigDiffClosure
  )
  if (diffStr.isNotEmpty()) LOG.debug("Change after applying remote credentials for host $host:\n$diffStr")
  else LOG.debug("No changes after applying remote credentials for host $host.")

  return result
}
