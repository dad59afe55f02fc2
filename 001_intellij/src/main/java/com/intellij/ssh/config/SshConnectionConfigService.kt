/*
 * Builds the SSH connection config for a host in a fixed order: a Delegate service supplies the
 * base config, each registered Modifier extension rewrites it in turn with a debug log of what
 * changed, and then the caller's functions run. Only when the OpenSSH config is used does a last
 * pass replace OpenSSH %-tokens in the host, the proxy command, the identity files and a path-type
 * identity agent. Substitutor keeps the already-substituted host as state, so the host must be
 * handled before the fields whose %h, %k or %C tokens depend on it. The backend kind and a custom
 * executable path are read from advanced settings.
 */
package com.intellij.ssh.config

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.ssh.SshBundle
import com.intellij.ssh.impl.sshj.SSHJ_LOG
import com.intellij.util.SystemProperties
import com.intellij.util.asSafely
import com.intellij.util.io.DigestUtil
import com.sun.security.auth.module.UnixSystem
import java.net.InetAddress
import java.nio.file.Path

@Service
class SshConnectionConfigService {
  /**
   * Backend choice returned by getKind; each constant's toString gives its localized display text.
   */
  enum class Kind {
    LEGACY {
      override fun toString(): String = SshBundle.message("ssh.config.parser.kind.legacy")
    },
    OPENSSH {
      override fun toString(): String = SshBundle.message("ssh.config.parser.kind.openssh")
    },
  }

  /**
   * Obtains the config from [Delegate], then applies the registered [Modifier]s, the given [modifiers]
   * and, when the OpenSSH config is used, the %-token substitution.
   */
  @Throws(SshConfigParseException::class)
  fun get(host: String, useOpenSshConfig: Boolean, modifiers: List<(SshConnectionConfig) -> SshConnectionConfig>): SshConnectionConfig {
    var config = service<Delegate>().get(host, useOpenSshConfig)

    // Modifiers run in extension order and each receives the previous one's output, so a later
    // modifier sees earlier changes.
    Modifier.EP_NAME.extensionList.forEach { modifier ->
      val prevConfig = config
      config = modifier.modify(host, config)
      // The diff compares against the config from just before this modifier, so each log line
      // shows only that modifier's own changes.
      val diff = sshConnectionConfigDiff(prevConfig, config).joinToString("\n", transform = SshConnectionConfigServiceGetDiffClosure)

      LOG.debug(
        if (diff.isNotEmpty()) "SSH connection configuration was modified by $modifier:\n$diff"
        else "SSH connection configuration wasn't modified by $modifier"
      )
    }
    // Caller functions run after all extensions, so they can override them, and their changes are
    // not logged.
    modifiers.forEach {
      config = it(config)
    }

    // Substitution comes last, so tokens added by modifiers or caller functions are replaced too.
    if (useOpenSshConfig) {
      return substituteConfig(config, host)
    }
    return config
  }

  /**
   * Replace %-tokens in strings of the config.
   *
   * @param source config to replace the words in.
   * @param initialHostName host name the config was requested for, used for the `%n` token.
   * @return replaced config.
   */
  private fun substituteConfig(source: SshConnectionConfig, initialHostName: String): SshConnectionConfig {
    val substitutor = Substitutor(source, initialHostName)
    // The host goes first because this call sets substitutedHost: with initial host "web" and host
    // "%h.lan", the result is "web.lan", and a later "%h" in an identity file then also gives
    // "web.lan".
    val host = substitutor.substitute(Substitutor.What.HOST, source.host)
    // Only a Command proxy is rewritten; any other proxy kind, or null, keeps source.proxyConfig.
    val proxyConfig: SshProxyConfig? =
      source.proxyConfig.asSafely<SshProxyConfig.Command>()?.command?.let { proxyCommandStr ->
        substitutor.substitute(Substitutor.What.PROXY, proxyCommandStr)
      }?.let { SshProxyConfig.Command(it) } ?: source.proxyConfig

    val authMethods = run {
      // If findPublicKeyWithIndex returns null, the auth methods are kept as they are.
      val (index, publicKey) = findPublicKeyWithIndex(source.authMethods) ?: return@run source.authMethods
      val newPrivateKeys = publicKey.privateKeys.map {
        // Tokens are replaced before `~` is expanded, so "~/.ssh/id_%r" with user "git" becomes
        // the home directory plus "/.ssh/id_git".
        Path.of(FileUtil.expandUserHome(substitutor.substitute(Substitutor.What.IDENTITY_FILE, it.toString())))
      }
      val result = source.authMethods.toMutableList()
      // The changed key method is written back at the same index, so the order of auth methods is
      // kept.
      result[index] = publicKey.copy(privateKeys = newPrivateKeys)
      AuthMethods.create(result)
    }

    val identityAgent = source.identityAgent
    // Only a path agent gets its tokens replaced and `~` expanded.
    val substitutedIdentityAgent =
      if (identityAgent?.type != IdentityAgent.Type.PATH) identityAgent
      else IdentityAgent(IdentityAgent.Type.PATH, FileUtil.expandUserHome(substitutor.substitute(Substitutor.What.IDENTITY_AGENT, identityAgent.argument)))

    val configAfterSubstitution = source.copy(host = host, proxyConfig = proxyConfig, authMethods = authMethods, identityAgent = substitutedIdentityAgent)

    val diff = sshConnectionConfigDiff(source, configAfterSubstitution).joinToString("\n", transform = SshConnectionConfigServiceSubstituteConfigDiffClosure)
    LOG.debug {
      if (diff.isNotEmpty()) "Change after replacing %-tokens for host ${source.host}:\n$diff"
      else "No changes after replacing %-tokens for host ${source.host}."
    }

    return configAfterSubstitution
  }

  /**
   * Replaces OpenSSH %-tokens; each [What] lists the tokens allowed in it.
   */
  private class Substitutor(private val source: SshConnectionConfig, private val initialHostName: String) {
    // Becomes the substituted host once the host name itself has been substituted.
    private var substitutedHost = initialHostName

    fun substitute(what: What, str: String): String {
      // The regex takes "%" and the next character as pairs from left to right, so "%%h" gives the
      // literal "%h", and a lone trailing "%" is not matched and stays.
      val substituted = Regex("%.").replace(str) { match ->
        val c = match.value.last().takeIf { what.supported.contains(it) }
        when (c) {
          'L' -> InetAddress.getLocalHost().canonicalHostName
          'l' -> InetAddress.getLocalHost().hostName
          'h', 'k' -> substitutedHost
          'u' -> SystemProperties.getUserName()
          'd' -> SystemProperties.getUserHome()
          'i' -> if (SystemInfo.isWindows) "1" else UnixSystem().uid.toString()
          'r' -> source.user
          'p' -> source.port.toString()
          'n' -> initialHostName
          'C' -> {
            // The %C hash covers the local host name, the substituted host, the port and the user,
            // fed in that order.
            val digest = DigestUtil.sha1()
            digest.update(InetAddress.getLocalHost().hostName.encodeToByteArray())
            digest.update(substitutedHost.encodeToByteArray())
            digest.update(source.port.toString().encodeToByteArray())
            digest.update(source.user.encodeToByteArray())
            DigestUtil.digestToHash(digest)
          }
          '%' -> "%"
          else -> {
            // Unsupported token: it is kept unchanged.
            SSHJ_LOG.warn("Incorrect token ${match.value} in $what ${source.proxyConfig}. " +
                          "OpenSSH would exit with an error, but the IDE will keep the token as is.")
            match.value
          }
        }
      }
      // Only the HOST pass updates substitutedHost; other passes read it.
      if (what == What.HOST) {
        substitutedHost = substituted
      }
      return substituted
    }

    /**
     * Every supported string includes '%', so "%%" is accepted in each field.
     */
    enum class What(val supported: String) {
      HOST("%h") {
        override fun toString(): String = "host name"
      },
      PROXY("%hnpr") {
        override fun toString(): String = "proxy command"
      },
      IDENTITY_FILE("%CLdhklnprui") {
        override fun toString(): String = "identity file"
      },
      IDENTITY_AGENT("%CLdhklnprui") {
        override fun toString(): String = "identity agent"
      }
    }
  }


  fun getKind(): Kind = AdvancedSettings.getEnum("ssh.config.backend", Kind::class.java)

  fun getCustomOpenSshExecutable(): String = AdvancedSettings.getString("ssh.tool.custom.path")

  /**
   * The implementation is obtained as an application service in get.
   */
  interface Delegate {
    fun get(host: String, useOpenSshConfig: Boolean): SshConnectionConfig
  }

  /**
   * Implementations are registered through EP_NAME and applied by get to the Delegate's config.
   */
  interface Modifier {
    fun modify(initialHost: String, connectionConfig: SshConnectionConfig): SshConnectionConfig

    companion object {
      @JvmStatic
      val EP_NAME = ExtensionPointName.create<Modifier>("com.intellij.ssh.config.sshConnectionConfigService.modifier")
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(): SshConnectionConfigService = service<SshConnectionConfigService>()

    private val LOG = logger<SshConnectionConfigService>()
  }
}
