/*
 * Builds a new SshConnectionConfig by overlaying the OpenSSH-style options that JSch's
 * OpenSSHConfig resolves for the source host onto an existing config. Scalar options fall back to
 * the source value when they are absent or unparsable. Algorithm lists go through
 * parseSeparatedMulti, which applies the +, - and ^ modifiers to the source list. Auth methods,
 * host key verification, proxying, forwardings and environment variables are each rebuilt from the
 * parsed values and the source values. Registry flags gate X11 and agent forwarding.
 * addDefaultPrivateKeysIfNeeded is a separate step that appends the default key paths under the
 * home SSH directory.
 */
@file:JvmName("ApplyJschBasedOpenSshConfig")

package com.intellij.ssh.config

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.remote.SshConnectionConfigPatch
import com.intellij.ssh.OpenSshLikeHostKeyVerifier
import com.intellij.ssh.getHomeSshDirectory
import com.intellij.ssh.SshHostKeyVerifier
import com.intellij.ssh.X11DisplayNameGetter
import com.intellij.ssh.X11Forwarding
import com.intellij.ssh.impl.sshj.argvSplit
import com.intellij.util.SmartFMap
import com.jcraft.jsch.ConfigRepository
import com.jcraft.jsch.OpenSSHConfig
import org.jetbrains.annotations.VisibleForTesting
import java.io.File
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration

/**
 * Returns a fresh config assembled through a positional constructor call, and each field below is
 * computed independently of the others except the auth method list, which is built up step by step
 * in result.
 */
fun applyJschBasedOpenSshConfig(source: SshConnectionConfig, config: String): SshConnectionConfig {
  val parsed = OpenSSHConfig.parse(config).getConfig(source.host)

  val host = parsed.getValue("HostName") ?: source.host

  val user = parsed.getValue("User") ?: source.user

  // A non-numeric Port, such as "ssh", falls back to source.port instead of failing.
  val port = parsed.getValue("Port")?.toIntOrNull() ?: source.port

  // Only the first ConnectTimeout value counts: "none" clears the timeout to null, "10" becomes
  // ten seconds, and a non-numeric value keeps the source timeout.
  val connectTimeout = when (val value = parsed.getValues("ConnectTimeout").firstOrNull()) {
    null -> source.connectTimeout
    "none" -> null
    else -> value.toLongOrNull()?.let { Duration.ofSeconds(it) } ?: source.connectTimeout
  }

  val compression = parsed.yesNo("Compression") ?: source.compression

  // With source list [a, b], the value "+c" gives [a, b, c], "-a" gives [b], "^c" gives [c, a, b]
  // and "x,y" replaces the list with [x, y].
  val kexAlgorithms = parsed.getValues("KexAlgorithms").parseSeparatedMulti(',', source.kexAlgorithms)

  val hostKeyAlgorithms = parsed.getValues("HostKeyAlgorithms").parseSeparatedMulti(',', source.hostKeyAlgorithms)

  val ciphers = parsed.getValues("Ciphers").parseSeparatedMulti(',', source.ciphers)

  val macs = parsed.getValues("MACs").parseSeparatedMulti(',', source.macs)

  // Zero, negative or non-numeric intervals are treated as absent, and the same holds for
  // ServerAliveCountMax below.
  val cfgInterval = parsed.getValues("ServerAliveInterval").firstOrNull()?.toLongOrNull()
                      ?.takeIf { it > 0L }
                      ?.let { Duration.ofSeconds(it) }

  val cfgCountMax = parsed.getValue("ServerAliveCountMax")?.toIntOrNull()
                      ?.takeIf { it > 0 }

  // A lone interval takes countMax from the source or defaults to 3; a lone count max only patches
  // an existing source serverAlive, so it yields null when the source has none.
  val serverAlive = when {
    cfgInterval != null && cfgCountMax != null -> ServerAlive(cfgInterval, cfgCountMax)
    cfgInterval != null -> ServerAlive(cfgInterval, source.serverAlive?.countMax ?: 3)
    cfgCountMax != null -> source.serverAlive?.copy(countMax = cfgCountMax)
    else -> source.serverAlive
  }

  // X11 forwarding needs both the registry flag and ForwardX11=yes, and the display name is never
  // read from the config.
  val x11Forwarding = if (Registry.`is`("ssh.x11.forwarding")) {
    when (parsed.getValue("ForwardX11")?.lowercase()) {
      "yes" -> X11Forwarding(
        trusted = parsed.yesNo("ForwardX11Trusted") ?: source.x11Forwarding?.trusted ?: false,
        xAuthLocation = parsed.getValue("XAuthLocation")
                        ?: source.x11Forwarding?.xAuthLocation
                        ?: X11Forwarding.defaultXAuthLocation,
        displayName = source.x11Forwarding?.displayName ?: X11DisplayNameGetter.getInstance().display,
      )
      else -> null
    }
  }
  else {
    null
  }

  // This does not fall back to the source, so any value other than "yes" turns agent forwarding
  // off.
  val forwardAgent = if (Registry.`is`("ssh.agent.forwarding")) {
    parsed.getValue("ForwardAgent")?.lowercase() == "yes"
  }
  else {
    false
  }

  val identityAgent = parsed.getValue("IdentityAgent")?.let(::IdentityAgent)

  // Earlier verifier settings serve as defaults only when the source verifier is an
  // OpenSshLikeHostKeyVerifier.
  val old = source.hostKeyVerifier as? OpenSshLikeHostKeyVerifier
  val strictHostKeyChecking = parsed.getValue("StrictHostKeyChecking")?.let { strictHostKeyCheckingFromOpenSshConfigOption(it) }
                              ?: old?.strictHostKeyChecking
                              ?: SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking.ASK

  // The value is split on spaces and each path gets ~ expanded, and entries whose File
  // construction throws are dropped.
  val knownHostsFiles = parsed.getValue("UserKnownHostsFile")
                          ?.split(' ')
                          ?.filter { it.isNotBlank() }
                          ?.mapNotNull { runCatching { File(FileUtil.expandUserHome(it.trim())) }.getOrNull() }
                        ?: old?.knownHostsFiles
                        ?: OpenSSHConfigUtil.getDefaultKnownHostsFiles().map(Path::toFile)

  val hashKnownHosts = parsed.yesNo("HashKnownHosts")
                         ?: old?.hashKnownHosts
                         ?: false

  // An empty file list keeps the source verifier as is, which discards the strict and hash
  // settings computed above.
  val hostKeyVerifier: SshHostKeyVerifier = when {
    knownHostsFiles.isNotEmpty() -> OpenSshLikeHostKeyVerifier(
      knownHostsFiles = knownHostsFiles,
      strictHostKeyChecking = strictHostKeyChecking,
      hashKnownHosts = hashKnownHosts,
    )
    else -> source.hostKeyVerifier
  }

  // A non-empty ProxyCommand other than "none" wins over ProxyJump. From the source, only a
  // Command proxy survives, so any other proxy type becomes null.
  val proxyCommand = parsed.getValue("ProxyCommand")
                       ?.unquoteSingleArgumentValue()
                       ?.takeIf { it.isNotEmpty() && it.lowercase() != "none" }
                     ?: parsed.getValue("ProxyJump")
                       ?.let(OpenSSHConfigUtil::parseJump)
                       ?.let { OpenSSHConfigUtil.toProxyCommand(it) }
                     ?: (source.proxyConfig as? SshProxyConfig.Command)?.command

  val proxyConfig: SshProxyConfig? = proxyCommand?.let { SshProxyConfig.Command(it) }

  // Each path is unquoted and ~ expanded, and a path rejected by Paths.get is logged and skipped.
  val identityFiles = parsed.getValues("IdentityFile")
                        ?.mapNotNull {
                          try {
                            Paths.get(FileUtil.expandUserHome(it.unquoteSingleArgumentValue()))
                          }
                          catch (exc: InvalidPathException) {
                            LOG.warn("Wrong IdentityFile $it")
                            return@mapNotNull null
                          }
                        }
                      ?: emptyList()

  val identitiesOnly = parsed.yesNo("IdentitiesOnly")
  // The pair holds the index of the source public-key method and the method itself.
  val sourcePublicKey = findPublicKeyWithIndex(source.authMethods)
  val result = source.authMethods.toMutableList()
  // The source public-key entry is replaced only when the config lists identity files; otherwise
  // the new entry is inserted in front of it.
  if (identityFiles.isNotEmpty() && sourcePublicKey != null) {
    result.removeAt(sourcePublicKey.first)
  }
  val publicKeyIndex = sourcePublicKey?.first ?: result.size
  // With no source key the agent mode is ALL and NO is kept. Otherwise IdentitiesOnly yes gives
  // ONLY_MENTIONED, no gives ALL, and absence keeps the source mode, which the !! can rely on
  // because this branch implies a non-null key.
  val publicKeyAgent = when (sourcePublicKey?.second?.agent) {
    null -> AuthMethod.PublicKey.Agent.ALL
    AuthMethod.PublicKey.Agent.NO -> AuthMethod.PublicKey.Agent.NO
    AuthMethod.PublicKey.Agent.ONLY_MENTIONED, AuthMethod.PublicKey.Agent.ALL -> when (identitiesOnly) {
      true -> AuthMethod.PublicKey.Agent.ONLY_MENTIONED
      false -> AuthMethod.PublicKey.Agent.ALL
      null -> sourcePublicKey!!.second.agent
    }
  }
  result.add(publicKeyIndex, AuthMethod.PublicKey(identityFiles, publicKeyAgent))
  result += AuthMethod.Password
  // Keyboard-interactive is added unless the option is explicitly "no".
  if (parsed.yesNo("ChallengeResponseAuthentication") != false) {
    result += AuthMethod.KeyboardInteractive
  }
  // "yes" moves GSSAPI to the front, "no" removes it, and absence leaves the list untouched.
  parsed.yesNo("GSSAPIAuthentication")?.let {
    if (it) {
      result.add(0, AuthMethod.GssApi)
    }
    else {
      result.remove(AuthMethod.GssApi)
    }
  }
  // For "publickey,password" the keys become Int.MIN_VALUE and Int.MIN_VALUE+1, while unlisted
  // methods get Int.MAX_VALUE; sortBy is stable, so unlisted methods keep their relative order.
  parsed.getValue("PreferredAuthentications")?.parseSeparated(',')?.let { preferredAuthentications ->
    // The overflowing shift moves methods that are not listed (index -1) after the listed ones.
    result.sortBy { preferredAuthentications.indexOf(it.openSshLabel) + Int.MAX_VALUE + 1 }
  }
  val authMethods = AuthMethods.create(result)

  // When set to yes, only the source forwardings are kept and LocalForward and RemoteForward are
  // ignored.
  val clearAllForwarding = parsed.yesNo("ClearAllForwardings") ?: false

  val initialLocalTcpForwardings =
    if (clearAllForwarding) {
      source.initialLocalTcpForwardings
    }
    else {
      source.initialLocalTcpForwardings +
      (parsed.getValues("LocalForward")?.map(OpenSSHConfigUtil::parseOpenSshConfigForwardInfo) ?: emptyList())
    }

  val initialRemoteTcpForwardings =
    if (clearAllForwarding) {
      source.initialRemoteTcpForwardings
    }
    else {
      source.initialRemoteTcpForwardings +
      (parsed.getValues("RemoteForward")?.map(OpenSSHConfigUtil::parseOpenSshConfigForwardInfo) ?: emptyList())
    }

  // SendEnv names are argv-split, and "-NAME" removes a name added earlier, so "A B -A" leaves
  // [B]. SetEnv splits at the first '=', so "X=a=b" sets X to "a=b", and entries without '=' are
  // dropped.
  val environmentVariables =
    (parsed.getValues("SendEnv")?.toList() ?: emptyList())
      .flatMap { rawConcat -> argvSplit(rawConcat, true) ?: emptyList() }
      .fold(LinkedHashSet<String>()) { set, raw ->
        if (raw.startsWith("-")) {
          set.remove(raw.substring(1))
        }
        else {
          set.add(raw)
        }
        set
      }
      .map(EnvironmentVariable::Inherit) +
    (parsed.getValues("SetEnv")?.toList() ?: emptyList())
      .flatMap { rawConcat -> argvSplit(rawConcat, true) ?: emptyList() }
      .mapNotNull { raw ->
        raw.split('=', limit = 2)
          .takeIf { it.size == 2 }
          ?.let { (name, value) -> EnvironmentVariable.Certain(name, value) }
      }

  // Arguments are positional and must stay in the constructor's parameter order.
  return SshConnectionConfig(
    authMethods,
    ciphers,
    compression,
    connectTimeout,
    forwardAgent,
    environmentVariables,
    host,
    hostKeyAlgorithms,
    hostKeyVerifier,
    identityAgent,
    initialLocalTcpForwardings,
    initialRemoteTcpForwardings,
    kexAlgorithms,
    macs,
    port,
    proxyConfig,
    serverAlive,
    user,
    x11Forwarding,
  )
}

/**
 * Returns the receiver unchanged when it has no public-key method; otherwise it appends another
 * PublicKey method with five default key paths, without checking that they exist.
 */
@VisibleForTesting
fun SshConnectionConfig.addDefaultPrivateKeysIfNeeded(): SshConnectionConfig {
  findPublicKey(authMethods) ?: return this

  val defaultPrivateKeys = sequenceOf("id_rsa", "id_dsa", "id_ecdsa", "id_ed25519", "id_xmss")
    .map(getHomeSshDirectory().toFile()::resolve)
    .map(File::toPath)
    .toList()

  val fixedAuthMethods = authMethods + AuthMethod.PublicKey(defaultPrivateKeys)

  return copy(authMethods = fixedAuthMethods)
}

/**
 * Each config value is applied to the result of the previous one, and a null array returns the
 * fallback.
 */
private fun Array<String>?.parseSeparatedMulti(splitChar: Char, fallback: List<String>): List<String> =
  (this ?: emptyArray()).fold(fallback) { acc, s -> s.parseSeparated(splitChar, fallback = acc) }

/**
 * A blank value keeps the fallback. A plain list that yields no items, such as ",,", also keeps
 * it.
 */
private fun String?.parseSeparated(splitChar: Char, fallback: List<String>): List<String> = when {
  isNullOrBlank() -> fallback
  startsWith("+") -> fallback + trimStart('+').parseSeparated(splitChar, fallback = emptyList())
  startsWith("-") -> fallback - trimStart('-').parseSeparated(splitChar, fallback = emptyList())
  startsWith("^") -> trimStart('^').parseSeparated(splitChar, fallback = emptyList()) + fallback
  else -> parseSeparated(splitChar).takeIf { it.isNotEmpty() } ?: fallback
}

private fun String.parseSeparated(splitChar: Char): List<String> =
  split(splitChar).map(String::trim).filter { it.isNotEmpty() }

/**
 * Matching ignores case, and any other value gives null so that callers fall back.
 */
private fun ConfigRepository.Config.yesNo(item: String): Boolean? = when (getValue(item)?.lowercase()) {
  "yes" -> true
  "no" -> false
  else -> null
}

/**
 * Keys are lowercase because lookups lowercase the config value first; "off" and "false" both map
 * to NO.
 */
private val strictHostKeyCheckingMap = SmartFMap.emptyMap<String, SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking>()
  .plus("yes", SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking.YES)
  .plus("accept-new", SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking.ACCEPT_NEW)
  .plus("no", SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking.NO)
  .plus("off", SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking.NO)
  .plus("ask", SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking.ASK)
  .plus("true", SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking.YES)
  .plus("false", SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking.NO)

/**
 * A null or empty value yields ASK without a warning, and an unrecognised value yields ASK after
 * logging the accepted keys.
 */
private fun strictHostKeyCheckingFromOpenSshConfigOption(strictHostKeyCheckingValue: String?): SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking {
  if (!strictHostKeyCheckingValue.isNullOrEmpty()) {
    return strictHostKeyCheckingMap.get(strictHostKeyCheckingValue.lowercase())
           ?: run {
             LOG.warn("Unexpected StrictHostKeyChecking=$strictHostKeyCheckingValue. Accepted values are: ${strictHostKeyCheckingMap.keys.joinToString()}.")
             SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking.ASK
           }
  }
  return SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking.ASK
}

/**
 * Strips surrounding double quotes from a single config argument.
 */
private fun String.unquoteSingleArgumentValue(): String = StringUtil.unquoteString(this, '"')

private val LOG = Logger.getInstance(SshConnectionConfig::class.java)
