/*
 * Resolves the effective SSH connection settings for a host by running `ssh -G -vvv <host>` and
 * turning the printed key/value lines into an SshConnectionConfig. The service keeps results in a
 * Caffeine cache for five seconds, so repeated lookups for one host share a single tool run.
 * openSshConfigViaToolImpl builds the command line, runToolAndGetStdio runs it and collects stdout
 * and stderr, and the rest of the function reads each option from a map of lowercased keys. Each
 * option is read inside `catching`: a ParsingError keeps that option's value from a default
 * SshConnectionConfig, and all such messages are logged together in one error.
 */
package com.intellij.ssh.config

import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.LoadingCache
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessIOExecutorService
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.Registry
import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking
import com.intellij.ssh.OpenSshLikeHostKeyVerifier
import com.intellij.ssh.X11Forwarding
import com.intellij.ssh.wrapBlockingSshCall
import com.intellij.util.SmartList
import com.intellij.util.SystemProperties
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CompletionException
import org.jetbrains.annotations.TestOnly

@Service
class OpenSshConfigViaToolService private constructor() : Disposable {
  companion object {
    private const val CONFIG_LOAD_TIMEOUT_KEY = "ssh.openssh.config.load.timeout.seconds"

    @JvmStatic
    fun getInstance(): OpenSshConfigViaToolService =
      service<OpenSshConfigViaToolService>()
  }

  /**
   * Entries expire five seconds after they are loaded, so settings edited by the user show up on
   * the next lookup after that. Asynchronous cache work runs on ProcessIOExecutorService.
   */
  private val cache: LoadingCache<String, ToolResult> =
    Caffeine.newBuilder()
      .executor(ProcessIOExecutorService.INSTANCE)
      .expireAfterWrite(Duration.ofSeconds(5))
      .build<String, ToolResult>(OpenSshConfigViaToolServiceCacheClosure(this))

  /**
   * Blocks until the cached or freshly loaded result is ready, with cancellation disabled.
   */
  @Throws(SshConfigParseException::class)
  fun get(host: String): SshConnectionConfig =
    wrapBlockingSshCall(canBeCancelled = false) {
      try {
        cache[host].result
      } catch (err: CompletionException) {
        // A loader failure may arrive wrapped in CompletionException. Rethrowing its cause lets
        // callers see the original error, such as SshConfigParseException.
        throw err.cause ?: err
      }
    }

  override fun dispose() {
    // Drops every cached result when the service is disposed.
    cache.invalidateAll()
  }

  /**
   * Produces one cache entry for a host. The result is returned even when the run was slow, so a
   * slow tool only causes logging.
   */
  internal fun cacheLoader(host: String): ToolResult {
    val startTime = System.nanoTime()
    // Threshold read from the registry, used only to decide whether to log an error. The process
    // wait in runToolAndGetStdio is separate from it.
    val timeout = Duration.ofSeconds(Registry.intValue(CONFIG_LOAD_TIMEOUT_KEY).toLong())

    // A blank custom executable becomes null, and openSshConfigViaToolImpl then looks up `ssh` on
    // PATH.
    val executable = SshConnectionConfigService.getInstance().getCustomOpenSshExecutable().trim().run {
      if (isEmpty()) null else this
    }

    return openSshConfigViaToolImpl(host, executable?.let { listOf(it) }, SystemProperties.getUserHome())
      .also { result ->
        val duration = Duration.ofNanos(System.nanoTime() - startTime)
        // Example: with a registry value of 5 and a run of 6 s, an error is logged with the
        // command line, stdout and stderr attached. A run of 2 s only gets a debug line.
        if (duration >= timeout) {
          LOG.error(
            "Getting the configuration via OpenSSH took too long: $duration. Timeout: ${timeout.seconds}s.",
            Attachment("command_line.txt", result.cmdLine),
            Attachment("stdout.txt", result.rawStdout),
            Attachment("stderr.txt", result.rawStderr)
          )
        }
        else {
          LOG.debug { "${result.cmdLine} executed in $duration" }
        }
      }
  }
}

/**
 * Lazy logger named after ToolResult, shared by every function in this file.
 */
private val LOG: Logger by lazy { logger<ToolResult>() }

@TestOnly
fun openSshConfigViaTool(
  host: String,
  customSshCommand: List<String>?,
  userHome: String
): SshConnectionConfig {
  return openSshConfigViaToolImpl(host, customSshCommand, userHome).result
}

/**
 * `-G` makes OpenSSH print its resolved configuration for the host and exit without connecting,
 * and `-vvv` adds verbose output on stderr. Throws SshConfigParseException when no custom command
 * is given and `ssh` is not on PATH.
 */
internal fun openSshConfigViaToolImpl(
  initialHost: String,
  customSshCommand: List<String>?,
  userHome: String = SystemProperties.getUserHome(),
): ToolResult {
  val cmd = arrayListOf<String>()
  cmd.addAll(customSshCommand ?: listOf(PathEnvironmentVariableUtil.findInPath("ssh")?.absolutePath ?: throw SshConfigParseException("Can't find 'ssh' tool")))
  cmd.add("-G")
  cmd.add("-vvv")
  cmd.add(initialHost)
  val sshGCommandLine = GeneralCommandLine(cmd)

  val (rawStdout, rawStderr) = runToolAndGetStdio(initialHost, sshGCommandLine)

  // Keys are lowercased and values are kept in output order. A key printed several times, such as
  // `identityfile` or `localforward`, therefore maps to several values. Single-value readers treat
  // more than one value as missing.
  val keyValue = rawStdout.lineSequence().mapNotNull { keyValueParser(it) }.groupingBy { it.first.lowercase() }
    .aggregateTo(HashMap<String, SmartList<String>>()) { _, accumulator, element, _ ->
      (accumulator ?: SmartList()).apply { add(element.second) }
    }

  val errors = mutableSetOf<String>()

  // Parsing errors are collected into `errors`, the fallback value is used instead
  fun <T> catching(fallbackValue: T, handler: () -> T): T {
    return try {
      handler()
    }
    catch (err: ParsingError) {
      errors.add(err.message!!)
      fallbackValue
    }
  }

  val fallback = SshConnectionConfig(initialHost)
  val user = catching(fallback.user) { keyValue.singleString("user") }
  val host = catching(fallback.host) { keyValue.singleString("hostname") }
  // Read outside `catching`: absent or repeated `identityagent` simply leaves it null.
  val identityAgent = keyValue["identityagent"]?.singleOrNull()?.let { IdentityAgent(it) }

  val authMethods = catching(fallback.authMethods) {
    val authMethods = arrayListOf<AuthMethod>()

    // GSSAPI is off when the key is absent. The other authentication keys below are required, and
    // a missing one sends all auth methods to the fallback.
    if (keyValue.yesNo("gssapiauthentication", false)) {
      authMethods.add(AuthMethod.GssApi)
    }

    if (keyValue.yesNo("pubkeyauthentication")) {
      authMethods.add(AuthMethod.PublicKey(keyValue["identityfile"]?.mapNotNull { parsePath(it, userHome) } ?: emptyList(),
                                           when {
                                             // Agent mode: an identity agent of type NONE disables
                                             // the agent, and `identitiesonly yes` restricts it to
                                             // the listed identity files.
                                             identityAgent?.type == IdentityAgent.Type.NONE -> AuthMethod.PublicKey.Agent.NO
                                             keyValue.yesNo("identitiesonly") -> AuthMethod.PublicKey.Agent.ONLY_MENTIONED
                                             else -> AuthMethod.PublicKey.Agent.ALL
                                           }))
    }

    if (keyValue.yesNo("passwordauthentication")) {
      authMethods.add(AuthMethod.Password)
    }

    if (keyValue.yesNo("kbdinteractiveauthentication")) {
      authMethods.add(AuthMethod.KeyboardInteractive)
    }

    // Example: methods [GssApi, PublicKey, Password, KeyboardInteractive] with
    // `preferredauthentications publickey,password` are reduced to [PublicKey, Password] and then
    // sorted by their index in the list, 0 and 1.
    keyValue.singleCommaDelimited("preferredauthentications", obligatory = false).let { preferredAuthentications ->
      // Only the methods listed in PreferredAuthentications are kept, in the listed order
      if (preferredAuthentications.isNotEmpty()) {
        authMethods.removeIf { method ->
          val openSshName = when (method) {
            AuthMethod.GssApi -> "gssapi-with-mic"
            is AuthMethod.PublicKey -> "publickey"
            AuthMethod.Password -> "password"
            AuthMethod.KeyboardInteractive -> "keyboard-interactive"
          }
          openSshName !in preferredAuthentications
        }
        authMethods.sortBy { method ->
          val openSshName = when (method) {
            AuthMethod.GssApi -> "gssapi-with-mic"
            is AuthMethod.PublicKey -> "publickey"
            AuthMethod.Password -> "password"
            AuthMethod.KeyboardInteractive -> "keyboard-interactive"
          }
          preferredAuthentications.indexOf(openSshName)
        }
      }
    }

    AuthMethods.create(authMethods)
  }

  // Ciphers, host key algorithms, kex algorithms and MACs must each appear exactly once, or the
  // fallback is used.
  val ciphers = catching(fallback.ciphers) { keyValue.singleCommaDelimited("ciphers", true) }
  val compression = catching(fallback.compression) { keyValue.yesNo("compression") }
  // `none` yields a null timeout, a missing key yields the fallback, and a number N becomes N
  // seconds.
  val connectTimeout = catching(fallback.connectTimeout) { keyValue.longOrNone("connecttimeout")?.let { Duration.ofSeconds(it) } }
  val environmentVariables = catching(emptyList()) {
    // SendEnv entries are inherited by name. They are placed before the explicit SetEnv
    // assignments in the result.
    val sendenv = keyValue["sendenv"]?.map { variableName -> EnvironmentVariable.Inherit(variableName) } ?: emptyList()
    val setenv = keyValue["setenv"]?.mapNotNull { setEnvRaw -> catching(null) { certainEnvironmentVariable(setEnvRaw) } }
                 ?: emptyList()

    return@catching sendenv + setenv
  }
  val forwardAgent = catching(fallback.forwardAgent) { keyValue.yesNo("forwardagent") }
  val hostKeyAlgorithms = catching(fallback.hostKeyAlgorithms) { keyValue.singleCommaDelimited("hostkeyalgorithms", true) }
  val hostKeyVerifier = catching(fallback.hostKeyVerifier) {

    val userKnownHostsFileKey = "userknownhostsfile"
    val globalUserKnownHostsFileKey = "globalknownhostsfile"

    // User and global known hosts lists are each split on spaces and `~` is expanded. Paths that
    // fail to parse are skipped. If nothing is left, the whole verifier falls back.
    val knownHostsFiles = (keyValue.singleSpaceDelimited(userKnownHostsFileKey, false) + keyValue.singleSpaceDelimited(globalUserKnownHostsFileKey, false))
      .mapNotNull {
        parsePath(it, userHome)
      }
      .map { it.toFile() }
      .ifEmpty { throw ParsingError("Both `$globalUserKnownHostsFileKey` and `$userKnownHostsFileKey` are empty") }

    val strictHostKeyCheckingKey = "stricthostkeychecking"

    // Only the listed spellings are accepted, without regard to case. Any other value sends the
    // verifier to the fallback.
    val strictHostKeyChecking = when (val singleString = keyValue.singleString(strictHostKeyCheckingKey).lowercase()) {
      "yes", "true" -> StrictHostKeyChecking.YES
      "no", "off", "false" -> StrictHostKeyChecking.NO
      "accept-new" -> StrictHostKeyChecking.ACCEPT_NEW
      "ask" -> StrictHostKeyChecking.ASK
      else -> throw ParsingError("Unexpected value for `$strictHostKeyCheckingKey`: `$singleString`")
    }
    val hashKnownHosts = keyValue.yesNo("hashknownhosts")

    OpenSshLikeHostKeyVerifier(knownHostsFiles, strictHostKeyChecking, hashKnownHosts)
  }

  // Every forward entry must parse. One bad entry replaces the whole list with the fallback
  // forwardings.
  val localTcpForwardings = catching(fallback.initialLocalTcpForwardings) { keyValue["localforward"]?.map { parseForward(it) } ?: emptyList() }
  val remoteTcpForwardings = catching(fallback.initialRemoteTcpForwardings) { keyValue["remoteforward"]?.map { parseForward(it) } ?: emptyList() }
  val kexAlgorithms = catching(fallback.kexAlgorithms) { keyValue.singleCommaDelimited("kexalgorithms", true) }
  val macs = catching(fallback.macs) { keyValue.singleCommaDelimited("macs", true) }
  val port = catching(fallback.port) {
    val singleString = keyValue.singleString("port")
    // Only the integer form is checked here.
    singleString.toIntOrNull() ?: throw ParsingError("Value of `port` is `$singleString`, which is not a positive integer")
  }

  // ProxyJump takes precedence over ProxyCommand
  val proxyCommand = keyValue["proxycommand"]?.singleOrNull()
  // Repeated values count as absent. If parseJump yields null, the ProxyCommand value is used
  // instead.
  val proxyJump = keyValue["proxyjump"]?.singleOrNull()
  val effectiveCommand = proxyJump?.let(OpenSSHConfigUtil::parseJump)?.let(OpenSSHConfigUtil::toProxyCommand) ?: proxyCommand
  // An empty or absent command means no proxy.
  val proxy = if (effectiveCommand.isNullOrEmpty()) null else SshProxyConfig.Command(effectiveCommand)

  val serverAlive = catching(fallback.serverAlive) {
    val countMaxKey = "serveralivecountmax"
    val countMaxSingleString = keyValue.singleString(countMaxKey)
    val countMax = countMaxSingleString.toIntOrNull() ?: throw ParsingError("Value of `$countMaxKey is `$countMaxSingleString`, which is not an integer")

    val aliveIntervalKey = "serveraliveinterval"
    val liveIntervalSingleString = keyValue.singleString(aliveIntervalKey)
    val liveInterval = liveIntervalSingleString.toLongOrNull()
                       ?: throw ParsingError("Value of `$aliveIntervalKey is `$liveIntervalSingleString`, which is not an integer")

    // Both values must be positive. Example: countmax 3 with interval 0 gives null, so no
    // keep-alive is configured.
    when (countMax > 0 && liveInterval > 0) {
      false -> null
      else -> ServerAlive(Duration.ofSeconds(liveInterval), countMax)
    }
  }

  val x11Forwarding = catching(fallback.x11Forwarding) {
    when {
      // With forwarding on, both `forwardx11trusted` and `xauthlocation` must be present, or the
      // fallback is used.
      keyValue.yesNo("forwardx11") -> X11Forwarding(
        trusted = keyValue.yesNo("forwardx11trusted"),
        xAuthLocation = keyValue.singleString("xauthlocation"),
      )
      else -> null
    }
  }

  // One error entry lists every parsing message, with the raw output attached for diagnosis.
  if (errors.isNotEmpty()) {
    LOG.error(errors.joinToString(prefix = "Got errors while was parsing output of `${sshGCommandLine.commandLineString}`\n", separator = "\n"),
              Attachment("stdout.txt", rawStdout),
              Attachment("stderr.txt", rawStderr))
  }

  val result = SshConnectionConfig(
    authMethods = authMethods,
    ciphers = ciphers,
    compression = compression,
    connectTimeout = connectTimeout,
    forwardAgent = forwardAgent,
    environmentVariables = environmentVariables,
    host = host,
    hostKeyAlgorithms = hostKeyAlgorithms,
    hostKeyVerifier = hostKeyVerifier,
    identityAgent = identityAgent,
    initialLocalTcpForwardings = localTcpForwardings,
    initialRemoteTcpForwardings = remoteTcpForwardings,
    kexAlgorithms = kexAlgorithms,
    macs = macs,
    port = port,
    proxyConfig = proxy,
    serverAlive = serverAlive,
    user = user,
    x11Forwarding = x11Forwarding
  )
  return ToolResult(result, rawStdout, rawStderr, sshGCommandLine.commandLineString)
}

private fun runToolAndGetStdio(host: String, sshGCommandLine: GeneralCommandLine): Pair<String, String> {
  // Owns the process listener. Disposing it in `finally` detaches the listener however this
  // function exits.
  val disposable = Disposer.newDisposable("Read ssh_config for $host via OpenSSH")
  try {
    val stdout = StringBuilder()
    val process = KillableProcessHandler(sshGCommandLine)
    val stderr = StringBuilder()
    // Output events can arrive on other threads, so each buffer is appended and read under its own
    // lock.
    process.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        when {
          ProcessOutputType.isStdout(outputType) -> synchronized(stdout) { stdout.append(event.text) }
          ProcessOutputType.isStderr(outputType) -> synchronized(stderr) { stderr.append(event.text) }
        }
      }
    }, disposable)
    process.startNotify()
    val durationSeconds = 10
    // Waits up to ten seconds. The process may still be running afterwards.
    process.waitFor(durationSeconds * 1000L)

    val stderrString = synchronized(stderr) { stderr.toString() }
    if (stderrString.isNotBlank() && LOG.isDebugEnabled) {
      LOG.debug("stderr of ${process.commandLine}:\n$stderrString")
    }

    val stdoutString = synchronized(stdout) { stdout.toString() }
    if (LOG.isTraceEnabled) {
      LOG.trace("stdout of ${process.commandLine}:\n$stdoutString")
    }

    if (process.exitCode == 0) {
      return@runToolAndGetStdio stdoutString to stderrString
    }

    if (process.exitCode != 0) {
      throw when (val exitCode = process.exitCode) {
                // A null exit code means the process did not finish in time. It is killed, and the
                // exception carries no exit code.
                null -> {
                  process.killProcess()
                  SshConfigParseException(process.commandLine, exitCode = null, stderr = stderrString)
                }
                else -> SshConfigParseException(process.commandLine, exitCode = exitCode, stderr = stderrString)
              }
    }

    return@runToolAndGetStdio stdoutString to stderrString
  }
  finally {
    Disposer.dispose(disposable)
  }
}

/**
 * With no default, an absent key is a ParsingError. Repeated values count as absent, and any value
 * other than yes/true/no/false, in any case, also fails.
 */
private fun Map<String, List<String>>.yesNo(key: String, defaultValue: Boolean? = null): Boolean {
  return when (val singleOrNull = get(key)?.singleOrNull()?.lowercase()) {
    "yes", "true" -> true
    "no", "false" -> false
    null -> {
      if (defaultValue == null) throw ParsingError("Value of `$key` is not set, while expected `yes` or `no`")
      else defaultValue
    }
    else-> throw ParsingError("Value of `$key` is `$singleOrNull`, which is neither `yes`, nor `no`")
  }
}

private fun Map<String, List<String>>.singleString(key: String): String {
  return get(key)?.singleOrNull() ?: throw ParsingError("No single `$key` in output")
}

private fun Map<String, List<String>>.singleCommaDelimited(key: String, obligatory: Boolean): List<String> {
  // When `obligatory` is false, a missing or repeated key gives an empty list instead of an error.
  return get(key)?.singleOrNull()?.split(',') ?: if (!obligatory) emptyList() else throw ParsingError("No single `$key` in output")
}

private fun Map<String, List<String>>.singleSpaceDelimited(key: String, obligatory: Boolean = true): List<String> {
  return get(key)?.singleOrNull()?.split(' ') ?: if (!obligatory) emptyList() else throw ParsingError("No single `$key` in output")
}

private fun Map<String, List<String>>.longOrNone(key: String): Long? {
  // Absent or repeated keys fail. `none`, in any case, gives null, and any other non-number fails.
  return (get(key)?.singleOrNull() ?: throw ParsingError("No single `$key` in output")).lowercase().let {
    when (it) {
      "none" -> null
      else -> it.toLongOrNull() ?: throw ParsingError("Key `$key` doesn't contain a long")
    }
  }
}

private fun parsePath(path: String, userHome: String): Path? {
  return try {
    // A leading `~` is replaced with the user home
    (if (!(path.startsWith("~/") || path.startsWith("~\\"))) path else "${userHome}${path.substring(1)}").let { Path.of(it) }
  }
  catch (err: IllegalArgumentException) {
    // Invalid paths are logged and turned into null so callers can drop them with mapNotNull.
    LOG.warn("Failed to parse path $path")
    null
  }
}

private fun parseForward(raw: String): OpenSshConfigForwardInfo {
  return runCatching {
    val mr = "(?:\\[(.*)]:)?(\\d+) \\[(.*)]:?(\\d+)".toRegex().matchEntire(raw)
    mr?.groupValues?.let {
      val (_, bindHost, bindPort, host, port) = it
      OpenSshConfigForwardInfo(
        bindAddress = bindHost.ifEmpty { "127.0.0.1" },
        bindPort = bindPort.toInt(),
        host = host.ifEmpty { "127.0.0.1" },
        port = port.toInt()
      )
    }
  }.getOrNull() ?: throw ParsingError("Failed to parse port forwarding `$raw`")
}

internal fun splitEq(raw: String): Pair<String, String> {
  // Splits at the first `=` only: `A=B=C` gives `A` and `B=C`. Input without `=` is a
  // ParsingError.
  val split = raw.split('=', limit = 2)
  if (split.size != 2) throw ParsingError("Failed to find '=' in $raw")
  return split[0] to split[1]
}
