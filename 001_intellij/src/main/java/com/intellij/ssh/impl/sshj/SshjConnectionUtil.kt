/*
 * Opens an SSHJ connection from a SessionConfig. It tunes the client's algorithm lists,
 * keep-alive, host key verifier, socket factory, compression and forwarding, and builds
 * authenticators for the configured methods. It then connects and authenticates on a background
 * executor, polling the progress indicator for cancellation. Public key authenticators merge SSH
 * agent identities with key files, matching them by public key so a key is not offered twice.
 * authenticate() starts with the none method to learn what the server allows, then walks method
 * groups in preference order. GSSAPI setup changes JVM-wide properties and registers restore
 * callbacks, which run in the finally block of setUpSessionForSshJ.
 */
package com.intellij.ssh.impl.sshj

import com.intellij.execution.process.ProcessIOExecutorService
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.registry.Registry
import com.intellij.ssh.AuthFailSshTransportException
import com.intellij.ssh.ForceDisconnectListener
import com.intellij.ssh.InetProxySocketFactory
import com.intellij.ssh.OpenSshLikeHostKeyVerifier
import com.intellij.ssh.OpenSshLikeHostKeyVerifierImpl
import com.intellij.ssh.PromiscuousSshHostKeyVerifier
import com.intellij.ssh.ProxyCommandSocketFactory
import com.intellij.ssh.SessionConfig
import com.intellij.ssh.SshConnectionService
import com.intellij.ssh.SshException
import com.intellij.ssh.X11Forwarding
import com.intellij.ssh.tryConnect
import com.intellij.ssh.config.AuthMethod
import com.intellij.ssh.config.IdentityAgent
import com.intellij.ssh.config.SshConnectionConfig
import com.intellij.ssh.config.SshProxyConfig
import com.intellij.ssh.config.sshConnectionConfigDiff
import com.intellij.ssh.config.toPairs
import com.intellij.ssh.impl.sshj.channels.SshAgentForwardingChannelOpener
import com.intellij.ssh.impl.sshj.tunnels.singleTunnelBroker
import com.intellij.ssh.interaction.SshPasswordProvider
import com.intellij.ssh.sockets.ItemHolder
import com.intellij.ssh.sockets.SocketUtils
import com.intellij.ssh.ui.SshConnectionStateListener
import com.intellij.util.EnvironmentUtil
import com.intellij.util.EventDispatcher
import com.intellij.util.SystemProperties
import com.intellij.util.lang.CompoundRuntimeException
import com.jcraft.jsch.agentproxy.Identity
import com.jcraft.jsch.agentproxy.sshj.AuthAgent
import java.io.FileNotFoundException
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.file.Path
import java.security.AccessController
import java.security.PrivilegedAction
import java.security.PublicKey
import java.security.Security
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.net.SocketFactory
import javax.security.auth.login.Configuration
import javax.security.auth.login.LoginContext
import javax.security.auth.login.LoginException
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.Factory
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.connection.channel.Channel
import net.schmizz.sshj.connection.channel.OpenFailException
import net.schmizz.sshj.transport.Transport
import net.schmizz.sshj.transport.verification.PromiscuousVerifier
import net.schmizz.sshj.userauth.UserAuthException
import net.schmizz.sshj.userauth.keyprovider.KeyFormat
import net.schmizz.sshj.userauth.keyprovider.KeyProviderUtil
import net.schmizz.sshj.userauth.method.AbstractAuthMethod
import net.schmizz.sshj.userauth.method.AuthKeyboardInteractive
import net.schmizz.sshj.userauth.method.AuthNone
import net.schmizz.sshj.userauth.method.AuthPassword
import net.schmizz.sshj.userauth.method.ChallengeResponseProvider
import net.schmizz.sshj.userauth.password.PasswordFinder
import net.schmizz.sshj.userauth.password.Resource
import org.ietf.jgss.Oid

internal fun setUpSessionForSshJ(
  sessionConfig: SessionConfig,
  progressIndicator: ProgressIndicator
): SshjSshConnection {
  // The assert only runs when JVM assertions are enabled; it checks that the config logs through
  // DimmedLogger.Factory.
  val clientConfig = SshjConnectionUtilSetUpSessionForSshJClientConfigClosure().apply { assert(this.loggerFactory == DimmedLogger.Factory) }
  // Prefixes the product name and build to the client version string, keeping the library's own
  // version at the end.
  clientConfig.version = "IntelliJ__${ApplicationNamesInfo.getInstance().productName}_${ApplicationInfo.getInstance().build}__${clientConfig.version}"

  val config = sessionConfig.connectionConfig
  val briefInfo = StringBuilder("SSH connection to ${config.user}@${config.host}:${config.port}")

  if (SSHJ_LOG.isDebugEnabled) {
    SSHJ_LOG.debug("Full connection config:\n${config.toPairs().joinToString("\n", transform = SshjConnectionUtilSetUpSessionForSshJConfigLineClosure)}")
  }
  // Only settings that differ from a default config for the same host are added to the brief info,
  // which ends up in logs and error attachments.
  val changedSettings = sshConnectionConfigDiff(SshConnectionConfig(config.host), config)
  briefInfo.append(changedSettings.joinToString("\n", "\n * With altered connection settings:\n",
                                                transform = SshjConnectionUtilSetUpSessionForSshJDiffLineClosure))

  with(clientConfig) {
    // reorganizeByName keeps only the algorithms the config names, in the config's order;
    // algorithms it does not name are dropped.
    keyExchangeFactories = keyExchangeFactories.reorganizeByName(config.kexAlgorithms)
    keyAlgorithms = keyAlgorithms.reorganizeByName(config.hostKeyAlgorithms)
    cipherFactories = cipherFactories.reorganizeByName(config.ciphers)
    macFactories = macFactories.reorganizeByName(config.macs)
    // The interval is clamped to at least one second, so a 500 ms interval gives toSeconds() 0 and
    // becomes 1.
    keepAliveProvider = config.serverAlive
      ?.let {
        ConfigurableKeepAliveProvider(
          "SSHJ keep-alive ${config.user}@${config.host}:${config.port}",
          maxOf(1, it.interval.toSeconds().toInt()), it.countMax)
      }
      ?: DisabledKeepAliveProvider()
  }

  val sshClient = PlatformSSHClient(clientConfig)

  val sshPasswordProvider = sessionConfig.finalSshPasswordProvider
  val hostKeyVerifier = config.hostKeyVerifier
  sshClient.addHostKeyVerifier(when (hostKeyVerifier) {
    is OpenSshLikeHostKeyVerifier -> OpenSshLikeHostKeyVerifierImpl(hostKeyVerifier)
    is PromiscuousSshHostKeyVerifier -> PromiscuousVerifier()
  })

  // Cleanup callbacks collected during setup; the finally block below runs them in reverse order
  // of registration.
  val connectionOnceClosed = mutableListOf<() -> Unit>()

  val authMethods = ArrayList<AbstractAuthMethod>()
  // Each configured method adds its authenticators in config order; PublicKey can add several, and
  // GssApi adds none when its login context fails.
  for (userAuth in config.authMethods) {
    authMethods.addAll(
      when (userAuth) {
        is AuthMethod.PublicKey ->
          makePublicKeyAuthenticators(sshClient, config, userAuth, sshPasswordProvider, briefInfo, progressIndicator)
        AuthMethod.Password ->
          listOf(makePasswordAuthenticator(sshPasswordProvider, progressIndicator))
        AuthMethod.KeyboardInteractive ->
          listOf(makeKeyboardInteractiveAuthenticator(sshPasswordProvider, progressIndicator))
        AuthMethod.GssApi ->
          listOfNotNull(makeGssApiAuthenticator(connectionOnceClosed))
      }
    )
  }
  // The timeout is converted to milliseconds for the client.
  config.connectTimeout?.let { sshClient.connectTimeout = it.toMillis().toInt() }

  // A proxy socket factory is used only when the ssh.over.proxy registry flag is on; otherwise
  // HTTP and SOCKS proxies fall back to a direct connection.
  val socketFactory: SocketFactory = when (val proxyConfig = config.proxyConfig) {
    is SshProxyConfig.Command ->
      ProxyCommandSocketFactory(proxyConfig.command)
    is SshProxyConfig.HTTP ->
      if (Registry.`is`("ssh.over.proxy")) {
        val javaProxyConfig = java.net.Proxy(java.net.Proxy.Type.HTTP, InetSocketAddress(proxyConfig.host, proxyConfig.port))
        // The target is left unresolved, so no local DNS lookup is made for it here.
        val javaUnresolvedTarget = InetSocketAddress.createUnresolved(config.host, config.port)
        InetProxySocketFactory(javaProxyConfig, javaUnresolvedTarget, proxyConfig.authCredentials)
      }
      else SocketFactory.getDefault()
    is SshProxyConfig.SOCKS  ->
      if (Registry.`is`("ssh.over.proxy")) {
        val javaProxyConfig = java.net.Proxy(java.net.Proxy.Type.SOCKS, InetSocketAddress(proxyConfig.host, proxyConfig.port))
        val javaUnresolvedTarget = InetSocketAddress.createUnresolved(config.host, config.port)
        InetProxySocketFactory(javaProxyConfig, javaUnresolvedTarget, proxyConfig.authCredentials)
      }
      else SocketFactory.getDefault()
    null  ->
      SocketFactory.getDefault()
  }
  // connectPlatform compares this factory with SocketFactory.getDefault() to decide whether it
  // resolves and tries addresses itself.
  sshClient.socketFactory = socketFactory

  if (config.compression) {
    sshClient.useCompression()
  }

  // This pool is handed to the connection and runs the X11 and agent forwarding work.
  val executorService = Executors.newCachedThreadPool()
  config.x11Forwarding?.let { sshClient.registerX11Forwarder { channel -> connectX11Display(executorService, sshClient.transport, it, channel) } }

  if (config.forwardAgent) {
    sshClient.connection.attach(
      SshAgentForwardingChannelOpener(sshClient, executorService, "${config.user}@${config.host}:${config.port}"))
  }

  // The LinkedHashSet keeps the first occurrence order, so two PublicKey entries followed by
  // Password give publickey, password.
  val preferredAuthentications = LinkedHashSet<String>()
  for (auth in config.authMethods) {
    preferredAuthentications.add(
      when (auth) {
        is AuthMethod.PublicKey -> "publickey"
        AuthMethod.Password -> "password"
        AuthMethod.KeyboardInteractive -> "keyboard-interactive"
        AuthMethod.GssApi -> "gssapi-with-mic"
      })
  }

  try {
    // Connect and authentication run on the IO executor, while waitFor polls for cancellation and
    // rethrows the task's own exception rather than an ExecutionException.
    CompletableFuture.runAsync({
      sshClient.connectPlatform(config.host, config.port, sessionConfig.disconnectTrigger, briefInfo)
      authenticate(sshClient, config.user, sessionConfig.initialHost, config.port, authMethods, preferredAuthentications, briefInfo, progressIndicator)
    }, ProcessIOExecutorService.INSTANCE).waitFor(progressIndicator)

    SSHJ_LOG.info("Authentication log: $briefInfo")
    return SshjSshConnection(config, sshClient, config.user, executorService)
  }
  catch (initException: Exception) {
    // A ControlFlowException is wrapped only for this log call; it is rethrown unchanged below.
    SSHJ_LOG.warn("Failed to connect. Brief info: $briefInfo", initException.let { if (it is ControlFlowException) RuntimeException(it) else it })
    try {
      // A failure while disconnecting is attached to the original exception as suppressed, so the
      // connect error stays the one reported.
      sshClient.disconnect()
    }
    catch (disconnectException: Exception) {
      initException.addSuppressed(disconnectException)
    }
    throw if (initException is ControlFlowException) {
      initException
    }
    else {
      // Authentication failures become AuthFailSshTransportException with the brief info attached;
      // other errors publish authenticationFinished first, because authenticate publishes it only
      // on its own exit paths.
      when (initException) {
        is UserAuthException,
        is AuthFailSshTransportException  -> AuthFailSshTransportException(initException.message ?: "Authentication failed.", initException,
                                                                    Attachment("connection_info.txt", briefInfo.toString()))
        else -> {
          ApplicationManager.getApplication().messageBus.
            syncPublisher(SshConnectionStateListener.AUTH_TOPIC).
            authenticationFinished(config.user, config.host, config.port)
          SshException(initException, Attachment("connection_info.txt", briefInfo.toString()))
        }
      }
    }
  }
  finally {
    // Runs in both the success and failure paths, so the GSSAPI property changes last only for the
    // connection attempt; every callback runs, and their failures are thrown together.
    CompoundRuntimeException.throwIfNotEmpty(connectionOnceClosed.reversed().map { runCatching(it) }.mapNotNull { it.exceptionOrNull() })
  }
}

/**
 * Tries to get future value in the cancellable way
 */
private fun <T> CompletableFuture<T>.waitFor(progressIndicator: ProgressIndicator, timeoutMs: Long = 1000L): T {
  // Blocks in slices of timeoutMs, so cancellation is noticed within about one second by default;
  // cancellation surfaces as the exception thrown by checkCanceled.
  while (true) {
    progressIndicator.checkCanceled()
    try {
      return get(timeoutMs, TimeUnit.MILLISECONDS)
    }
    catch (e: TimeoutException) {
      continue
    }
    catch (err: ExecutionException) {
      // The cause is unwrapped so callers see the task's own exception type.
      throw err.cause ?: err
    }
  }
}

/**
 * Example: names [b, a] with factories [a, b, c] gives [b, a]. If a name repeats, its later index
 * wins.
 */
private fun <T> List<Factory.Named<T>>.reorganizeByName(names: Iterable<String>): List<Factory.Named<T>> {
  val positions = HashMap<String, Int>()
  for ((index, name) in names.withIndex()) {
    positions[name] = index
  }
  return filter { positions.containsKey(it.name) }.sortedBy { positions[it.name] }.toList()
}

private fun makePublicKeyAuthenticators(
  sshClient: PlatformSSHClient,
  connectionConfig: SshConnectionConfig,
  authMethod: AuthMethod.PublicKey,
  sshPasswordProvider: SshPasswordProvider,
  briefInfo: StringBuilder,
  progressIndicator: ProgressIndicator
): List<AbstractAuthMethod> {
  // Parsed only if an agent identity is looked up. The result pairs each readable public key with
  // its private key path; keys that fail are skipped, with a missing file logged only at debug
  // level.
  val publicKeys by lazy(LazyThreadSafetyMode.NONE) {
    buildList {
      for (privateKey in authMethod.privateKeys) {
        kotlin.runCatching { privateKey.parsePublicKey()?.let { add(it to privateKey) } }
          .onFailure {
            if (it is FileNotFoundException)
              SSHJ_LOG.debug("Got error in reading a public key of $privateKey: $it")
            else
              SSHJ_LOG.warn("Got error in reading a public key of $privateKey", it)
          }
      }
    }
  }

  // Matches an agent identity to a configured key file by public key equality; returns null when
  // the blob cannot be decoded or nothing matches.
  fun findPrivateKeyPath(identity: Identity): Path? {
    val identityPublicKey = identity.decodePublicKey()
    return if (identityPublicKey != null)
             publicKeys.find { identityPublicKey == it.first }?.second
           else null
  }

  // ALL accepts every agent key but still records a matching file; ONLY_MENTIONED accepts only
  // keys that match a configured file; NO skips the agent.
  val agentIdentityFilter: ((Identity) -> Pair<Boolean, Path?>)? = when (authMethod.agent) {
    AuthMethod.PublicKey.Agent.ALL -> { identity -> true to findPrivateKeyPath(identity) }
    AuthMethod.PublicKey.Agent.ONLY_MENTIONED -> { identity -> findPrivateKeyPath(identity).let { (it != null) to it } }
    AuthMethod.PublicKey.Agent.NO -> null
  }

  // A mutable copy in which entries held by the agent are nulled, so only the remaining files get
  // file-based authenticators.
  val messedPrivateKeys = authMethod.privateKeys.toMutableList<Path?>()

  val sshjAgentAuthMethodsWithOrderNumber = ArrayList<Pair<AuthAgent, Int>>()
  if (agentIdentityFilter != null) {
    val identityAgent = connectionConfig.identityAgent
    // A null type uses the default agent connector, NONE disables the agent, PATH uses the given
    // socket path, and ENVIRONMENT_VARIABLE reads the path from that variable.
    val agentProxyAndLabel = when (identityAgent?.type) {
      null -> SshConnectionService.getInstance().agentProxyConnectorFactory.get()
      IdentityAgent.Type.NONE -> null
      IdentityAgent.Type.PATH -> SshConnectionService.getInstance().agentProxyConnectorFactory.get(identityAgent.argument)
      IdentityAgent.Type.ENVIRONMENT_VARIABLE -> {
        SSHJ_LOG.debug("Getting path to ssh agent socket from environment variable ${identityAgent.argument}")
        EnvironmentUtil.getValue(identityAgent.argument).let {
          if (it.isNullOrEmpty()) {
            SSHJ_LOG.warn("Unable to resolve environment variable ${identityAgent.argument}")
            null
          } else {
            SshConnectionService.getInstance().agentProxyConnectorFactory.get(it)
          }
        }
      }
    }
    if (agentProxyAndLabel != null) {
      val (connector, label) = agentProxyAndLabel
      try {
        briefInfo.append("\n * With auth agent $label")

        val agent = PlatformAgentProxy(connector)

        progressIndicator.checkCanceled()

        for (identity in agent.identities) {
          val (canUse, privateKey) = agentIdentityFilter.invoke(identity)
          val privateKeyIndex = privateKey?.let { messedPrivateKeys.indexOf(it) } ?: -1
          // null out the matching private key, so it will not be added twice
          if (privateKeyIndex >= 0) {
            messedPrivateKeys[privateKeyIndex] = null
          }
          // Worked numbers: a match at index 0 gives Int.MIN_VALUE, index 2 gives MIN_VALUE + 2,
          // and an unmatched key (-1) gives Int.MAX_VALUE.
          if (canUse) {
            // the sum wraps around: keys matching a listed private key sort first in list order, the rest go last
            sshjAgentAuthMethodsWithOrderNumber.add(
              PlatformAuthAgent(agent, identity) to privateKeyIndex + Int.MAX_VALUE + 1)
          }
          else {
            briefInfo.append("\n * Skipping a key from the agent: ${identity.comment.escapeLikeStrace()}")
          }
        }
      }
      catch (err: Throwable) {
        // Control flow exceptions propagate, Errors are logged and rethrown, and other failures
        // are only logged, keeping the agent keys gathered so far and continuing with key files.
        if (err is ControlFlowException) throw err
        SSHJ_LOG.error("Got an error trying to retrieve keys from $label", err)
        if (err is Error) throw err
      }
    }
  }

  val sshjPrivateKeyAuthMethods = ArrayList<AbstractAuthMethod>()
  for (key in messedPrivateKeys.filterNotNull()) {
    val publickey = try {
      // The passphrase callback runs only when the key is actually used, and checks for
      // cancellation before asking the user.
      PlatformAuthPublickey(sshClient, key) {
        progressIndicator.checkCanceled()
        sshPasswordProvider.getKeyPassphrase(key, progressIndicator)
      }
    }
    catch (err: FileNotFoundException) {
      SSHJ_LOG.debug("Failed to initialize key $key: $err")
      null
    }
    catch (err: IOException) {
      SSHJ_LOG.warn("Failed to initialize key $key", err)
      null
    }
    if (publickey != null) {
      sshjPrivateKeyAuthMethods.add(publickey)
    }
  }

  // sortBy is stable, so agent keys with equal order numbers keep the order the agent listed them
  // in.
  if (sshjAgentAuthMethodsWithOrderNumber.size > 1) {
    sshjAgentAuthMethodsWithOrderNumber.sortBy { it.second }
  }

  // Agent keys come first, then the remaining key files in configured order.
  return sshjAgentAuthMethodsWithOrderNumber.map { it.first } + sshjPrivateKeyAuthMethods
}

private fun makePasswordAuthenticator(
  sshPasswordProvider: SshPasswordProvider,
  progressIndicator: ProgressIndicator
) =
  AuthPassword(object: PasswordFinder {
    override fun reqPassword(resource: Resource<*>?): CharArray {
      progressIndicator.checkCanceled()
      // A null password from the provider is sent as an empty password rather than aborting.
      return sshPasswordProvider.getUnixPassword(progressIndicator)?.toCharArray() ?: charArrayOf()
    }

    // Returning false means a rejected password is not asked for again within this method.
    override fun shouldRetry(resource: Resource<*>?) = false
  })

private fun makeKeyboardInteractiveAuthenticator(
  sshPasswordProvider: SshPasswordProvider,
  progressIndicator: ProgressIndicator
) =
  AuthKeyboardInteractive(object: ChallengeResponseProvider {
    private var name: String = ""
    private var instruction: String = ""

    // Keeps the server's name and instruction so each later prompt can be shown with them.
    override fun init(resource: Resource<*>, name: String, instruction: String) {
      this.name = name
      this.instruction = instruction
    }

    override fun getResponse(prompt: String, echo: Boolean): CharArray {
      progressIndicator.checkCanceled()
      // Each prompt is asked alone; the first answer is used, and a missing answer is sent as
      // empty.
      return sshPasswordProvider.getKeyboardInteractive(name, instruction, arrayOf(prompt), booleanArrayOf(echo), progressIndicator)
               ?.firstOrNull()?.toCharArray() ?: charArrayOf()
    }

    override fun getSubmethods(): List<String> = ArrayList()
    override fun shouldRetry() = false
  })

private fun makeGssApiAuthenticator(connectionOnceClosed: MutableList<() -> Unit>): PlatformAuthGssApiWithMic? {
  val useSubjectCredsOnly = "javax.security.auth.useSubjectCredsOnly"
  val defaultCallbackHandler = "auth.login.defaultCallbackHandler"
  val authLoginConfig = "java.security.auth.login.config"
  // These are JVM-wide settings, so the changes below apply to all threads until the restore
  // callback runs.
  val oldUseSubjectCredsOnly = System.getProperty(useSubjectCredsOnly)
  val oldDefaultCallbackHandler = Security.getProperty(defaultCallbackHandler) ?: ""
  val temporaryAuthLoginConf: String?
  System.getProperty(authLoginConfig).let {
    // The bundled JAAS config is used only when none is set; the resource must be on the
    // classpath, otherwise the non-null assertion throws.
    if (it == null) {
      temporaryAuthLoginConf = PlatformSSHClient::class.java.getResource("/com/intellij/ssh/SshjJaas.conf")!!.toExternalForm()
    }
    else {
      SSHJ_LOG.info("Already set custom GSSAPI configuration file to $it. It may alter GSSAPI authentication.")
      temporaryAuthLoginConf = null
    }
  }
  System.setProperty(useSubjectCredsOnly, "false")
  Security.setProperty(defaultCallbackHandler, NoPasswordCallbackHandler::class.java.canonicalName)
  temporaryAuthLoginConf?.let {
    System.setProperty(authLoginConfig, it)
  }
  // Registered before the login context is created, so the properties are restored even when this
  // function returns null; the login config is cleared only if it was set here.
  connectionOnceClosed.add {
    SystemProperties.setProperty(useSubjectCredsOnly, oldUseSubjectCredsOnly);
    temporaryAuthLoginConf?.let { System.clearProperty(authLoginConfig) };
    Security.setProperty(defaultCallbackHandler, oldDefaultCallbackHandler)
  }
  val context = try {
    // The name SshjJaas selects the entry in the JAAS configuration; a LoginException leaves
    // GSSAPI out, since the caller drops a null result.
    LoginContext("SshjJaas", null, null, AccessController.doPrivileged(PrivilegedAction { Configuration.getConfiguration() }))
  } catch (err: LoginException) {
    SSHJ_LOG.warn("Failed to initialize login context", err)
    return null
  }
  return PlatformAuthGssApiWithMic(context, listOf(Oid("1.2.840.113554.1.2.2")))
}

/**
 * Fallback order for method names that the config does not list; they are tried after the
 * configured ones.
 */
private val defaultPreferredAuthentications = listOf("gssapi-with-mic", "hostbased", "publickey", "keyboard-interactive", "password", "none")

private fun authenticate(sshClient: SSHClient,
                         username: String,
                         initialHost: String,
                         port: Int,
                         possibleAuthMethods: List<net.schmizz.sshj.userauth.method.AuthMethod>,
                         preferredAuthentications: MutableCollection<String>,
                         briefInfo: StringBuilder,
                         progressIndicator: ProgressIndicator) {
  // Example: preferred [password] gives password, gssapi-with-mic, hostbased, publickey,
  // keyboard-interactive, none.
  val authMethodNamesOrder = preferredAuthentications + defaultPreferredAuthentications.filter { it !in preferredAuthentications }
  // empty list indicates that server allows any method
  val expectedByServerAuthMethods = LinkedHashSet<String>()

  val possibleAuthMethodGroupByName = HashMap<String, AuthMethodGroup>()

  // we assume that .none is always available, and we need it to discover
  // available authentication methods on a server
  AuthNone().let {
    possibleAuthMethodGroupByName.put(it.name, AuthMethodGroup(false).apply { add(it) })
    expectedByServerAuthMethods.add(it.name)
  }

  // A publickey group exists even when no key authenticators were configured.
  possibleAuthMethodGroupByName["publickey"] = AuthMethodGroup(true)

  possibleAuthMethods.forEach {
    // Authenticators that share a method name go into one group, in list order.
    possibleAuthMethodGroupByName.computeIfAbsent(it.name, SshjConnectionUtilAuthenticateClosure).add(it)
  }

  briefInfo.append("\n * Starting authentication")
  val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(SshConnectionStateListener.AUTH_TOPIC)

  while (true) {
    // Picks the first name in preference order that the server currently allows and that still has
    // a group; if none is left, authentication fails.
    val (methodName, methodQueue) = authMethodNamesOrder.asSequence()
                                      .filter { it in expectedByServerAuthMethods }
                                      .map { it to possibleAuthMethodGroupByName[it] }
                                      .find { it.second != null }
                                    ?: break

    progressIndicator.checkCanceled()

    // Example: the config lists publickey and password, and only none is allowed at first, so
    // AuthNone runs; on FAILURE its group is dropped and the server's list selects publickey next.
    val authResult = methodQueue!!.authenticate(briefInfo, sshClient, username)
    when (authResult) {
      AuthMethodGroup.AuthResult.SUCCESS -> {
        publisher.authenticationFinished(username, initialHost, port)
        return
      }
      // Dropped groups are never retried. Any other result keeps the group, so it can be chosen
      // again.
      AuthMethodGroup.AuthResult.FAILURE, AuthMethodGroup.AuthResult.WASTED -> {
        possibleAuthMethodGroupByName.remove(methodName)
      }
      else -> {}
    }

    when (authResult) {
      AuthMethodGroup.AuthResult.PARTIAL_SUCCESS, AuthMethodGroup.AuthResult.FAILURE -> {
        // An empty server list falls back to the client's preferred names.
        val methodNames = sshClient.userAuth.allowedMethods.ifEmpty { preferredAuthentications }.toList()
        expectedByServerAuthMethods.clear()
        expectedByServerAuthMethods.addAll(methodNames)
      }
      else -> {}
    }

    // Stops once every group has been used up.
    if (possibleAuthMethodGroupByName.isEmpty()) {
      break
    }
  }

  // Published on failure as well, so listeners always learn that the attempt ended.
  publisher.authenticationFinished(username, initialHost, port)

  throw UserAuthException("Authentication failed.")
}

/**
 * Adds the key path for file-based keys, so log lines can tell keys apart.
 */
internal val net.schmizz.sshj.userauth.method.AuthMethod.descriptiveName: String
  get() = when (this) {
    is PlatformAuthPublickey -> "${name} ${privateKey}"
    is PlatformAuthAgent -> toString()
    else -> name
  }

private fun SSHClient.connectPlatform(hostname: String, port: Int,
                                      disconnectTrigger: EventDispatcher<ForceDisconnectListener>?,
                                      briefInfo: StringBuilder) {
  if (socketFactory == SocketFactory.getDefault()) {
    // Each address is rebuilt with the original host name; the LinkedHashSet drops duplicates and
    // keeps the resolver's order.
    val addresses = InetAddress.getAllByName(hostname).mapTo(LinkedHashSet()) { initialAddress ->
      val patchedAddress = SocketUtils.getProperAddressIfNeeded(initialAddress) ?: initialAddress
      InetAddress.getByAddress(hostname, patchedAddress.address)
    }.iterator()
    if (!addresses.hasNext()) throw UnknownHostException(hostname)
    while (addresses.hasNext()) {
      val address = addresses.next()
      try {
        connect(address, port)
        break
      }
      catch (err: UnknownHostException) {
        // Rethrown at once instead of trying the next address.
        throw err
      }
      catch (err: IOException) {
        briefInfo.append("\n * Failed to connect to $address port $port")
        // a NullPointerException here means the transport was not set up, so the next address may be tried
        try {
          // If the transport was set up, the error is rethrown rather than moving on to another
          // address.
          transport.remoteHost
          throw err
        }
        catch (e: NullPointerException) {
          if (!addresses.hasNext()) throw err
        }
      }
    }
  }
  else {
    SSHJ_LOG.debug("Delegating connection to non-default socket factory $socketFactory")
    // The non-default factory, such as a proxy, gets the host name as given and handles resolution
    // itself.
    connect(hostname, port)
  }

  val socket = this.socket!!
  briefInfo.append("\n * Connected: $socket")

  // Registers a holder containing the socket as a listener on the disconnect trigger, so a forced
  // disconnect can reach it.
  disconnectTrigger?.addListener(ItemHolder.createDefaultSocketHolder().also { it.add(socket) })
}

private fun Path.parsePublicKey(): PublicKey? {
  return when {
    // A .pub file is read directly. For an OpenSSH private key the sibling file with .pub appended
    // is read, so id_ed25519 uses id_ed25519.pub. Other formats yield null.
    fileName.toString().endsWith(".pub") -> {
      readPublicKeyFile()
    }
    else -> {
      when (KeyProviderUtil.detectKeyFileFormat(toFile())) {
        KeyFormat.OpenSSH, KeyFormat.OpenSSHv1 -> resolveSibling(fileName.toString() + ".pub").readPublicKeyFile()
        else -> null
      }
    }
  }
}

/**
 * The sequence is lazy, so only the first line that yields a key field is decoded; useLines closes
 * the file.
 */
private fun Path.readPublicKeyFile(): PublicKey? = toFile().useLines {
  it
    .map(SshjConnectionUtilReadPublicKeyFileKeyFieldClosure)
    .filterNotNull()
    .map(SshjConnectionUtilReadPublicKeyFileDecodeKeyClosure)
    .firstOrNull()
}

private fun Identity.decodePublicKey(): PublicKey? {
  return try {
    // The agent blob starts with the key type string, which selects the decoder for the rest of
    // the buffer.
    val buf = Buffer.PlainBuffer(blob)
    KeyType.fromString(buf.readString()).readPubKeyFromBuffer(buf)
  }
  catch (err: Throwable) {
    SSHJ_LOG.warn("Failed to decode an agent key ${utf8ReplacingDecoder.decode(ByteBuffer.wrap(comment))}", err)
    null
  }
}

private fun connectX11Display(
  executor: Executor,
  sshjTransport: Transport,
  x11forwarding: X11Forwarding,
  channel: Channel.Forwarded
) {
  val x11Socket = try {
    x11forwarding.tryConnect()
  }
  catch (e: IOException) {
    SSHJ_LOG.warn("Failed to connect to $x11forwarding", e)
    null
  }

  // The tunnel is started on the executor before the channel is confirmed; if the local X11
  // connection fails, the channel is rejected with CONNECT_FAILED.
  if (x11Socket != null) {
    executor.execute {
      singleTunnelBroker(
        "${x11forwarding} ${channel}",
        sshjTransport,
        SshjConnectionUtilConnectX11DisplaySocketEndClosure(x11Socket),
        SshjConnectionUtilConnectX11DisplayChannelEndClosure(channel),
        0)
    }

    channel.confirm()
  }
  else {
    channel.reject(OpenFailException.Reason.CONNECT_FAILED, "${ApplicationNamesInfo.getInstance().fullProductNameWithEdition} failed to create X11 forwarding")
  }
}
