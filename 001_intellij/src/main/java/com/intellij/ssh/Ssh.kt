/*
 * Shared SSH helpers: a command-line flag that turns off argument escaping, lookups of the
 * application SshConnectionService, IPv6 host bracketing, the home .ssh directory with a test
 * override, and private key analysis. It also provides a runner that keeps blocking SSH calls off
 * the dispatch thread. analyzeKeyPair turns I/O failures into InvalidKeyPair, and both key checks
 * build on its result.
 */
@file:JvmName("Ssh")

package com.intellij.ssh

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessIOExecutorService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.impl.CoreProgressManager
import com.intellij.openapi.progress.util.ProgressIndicatorUtils
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ssh.impl.sshj.analyzeKeyPairSshj
import com.intellij.util.SystemProperties
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import org.jetbrains.annotations.TestOnly
import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.Callable

/**
 * getCommandLineString reads this key, and only the value true skips per-argument escaping.
 */
val DO_NOT_ESCAPE_CMD_ARGS: Key<Boolean> = Key.create("GeneralCommandLine.do.not.escape.args")

fun GeneralCommandLine.doNotEscapeArgs() {
  putUserData(DO_NOT_ESCAPE_CMD_ARGS, true)
}

val SSH_LOG: Logger = Logger.getInstance("com.intellij.ssh.Ssh")

/**
 * If the service is not registered, this throws a RuntimeException naming the service class, its
 * class loader and the current client id.
 */
internal fun SessionConfig.connect(): SshSession {
  val serviceClass = SshConnectionService::class.java
  return (ApplicationManager.getApplication().getService(serviceClass)
          ?: throw RuntimeException("Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, " +
                                    "client=${ClientId.currentOrNull})"))
              .connect(this)
}

/**
 * Uses the same service lookup and failure message as connect, and passes addToPool through
 * unchanged.
 */
internal fun SessionConfig.checkCanAuthenticate(addToPool: Boolean): Boolean {
  val serviceClass = SshConnectionService::class.java
  return (ApplicationManager.getApplication().getService(serviceClass)
          ?: throw RuntimeException("Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, " +
                                    "client=${ClientId.currentOrNull})"))
    .checkCanAuthenticate(this, addToPool)
}

/**
 * Read once from the JVM property at load time, and afterwards changed only by setPreferIPv6Stack.
 */
private var PREFER_IPV6_STACK: Boolean = System.getProperty("java.net.preferIPv6Stack", "false").toBoolean()

fun wrapIPv6Address(host: String): String {
  // For example, with the flag on, fe80::1 becomes [fe80::1], while a host that is already
  // bracketed or has no colon is returned unchanged.
  if (PREFER_IPV6_STACK && host.contains(":") && ! host.startsWith("[")) {
    return "[$host]"
  }
  return host
}

@TestOnly
fun setPreferIPv6Stack(value: Boolean) {
  PREFER_IPV6_STACK = value
}

private var overriddenHomeSshDirectory: Path? = null

/**
 * A non-null test override wins; otherwise the result is .ssh under the user home.
 */
fun getHomeSshDirectory(): Path = overriddenHomeSshDirectory
                                  ?: Paths.get(SystemProperties.getUserHome(), ".ssh")

@TestOnly
fun overrideHomeSshDirectory(path: Path?) {
  overriddenHomeSshDirectory = path
}

fun analyzeKeyPair(privateKeyFile: File, sshBackendLibrary: SshBackendLibrary): AnalyzeKeyPairResult {
  return try {
    when (sshBackendLibrary) {
      // SSHJ is the only backend this handles.
      SshBackendLibrary.SSHJ -> analyzeKeyPairSshj(privateKeyFile)
    }
  }
  catch (e: IOException) {
    // A missing or blank message becomes null, so InvalidKeyPair holds either trimmed text or
    // null.
    InvalidKeyPair(e.message?.trim()?.takeIf { it.isNotEmpty() })
  }
}

/**
 * Try to read through the private key file, check if it is valid and if it is encrypted.
 */
@RequiresBackgroundThread
fun isPassphraseMayBeRequired(privateKeyPath: String, sshBackendLibrary: SshBackendLibrary): Boolean {
  // A blank path returns false without touching the disk, and an invalid key also gives false.
  if (StringUtil.isEmptyOrSpaces(privateKeyPath)) return false
  val result = analyzeKeyPair(File(privateKeyPath), sshBackendLibrary)
  return result is ValidKeyPair && result.encrypted
}

/**
 * Invalid keys give false just as encrypted ones do, so false does not prove the key is encrypted.
 */
fun isPrivateKeyNotEncrypted(privateKeyPath: String, sshBackendLibrary: SshBackendLibrary): Boolean {
  val result = analyzeKeyPair(File(privateKeyPath), sshBackendLibrary)
  return result is ValidKeyPair && !result.encrypted
}

/**
 * Runs the blocking handler; on the dispatch or write thread it is run under a modal progress.
 */
fun <T> wrapBlockingSshCall(@NlsContexts.ProgressTitle title: String = SshBundle.message("ssh.connection.progress.title"),
                            canBeCancelled: Boolean = true,
                            handler: () -> T): T {
  // With no application, or in headless mode, the handler runs directly on the calling thread.
  return if (ApplicationManager.getApplication() == null || ApplicationManager.getApplication().isHeadlessEnvironment) {
    handler()
  }
  else if (ApplicationManager.getApplication().isDispatchThread || ApplicationManager.getApplication().isWriteIntentLockAcquired) {
    // The misuse is logged once through LogOnceService, and then the handler runs under progress
    // with the given title and cancel option.
    LogOnceService.instance.error(SSH_LOG, Throwable("Blocking SSH method called from the dispatch or write thread"))
    CoreProgressManager.getInstance().runProcessWithProgressSynchronously(ThrowableComputable<T, Throwable> { handler() }, title,
                                                                          canBeCancelled, null)
  }
  else if (ApplicationManager.getApplication().isReadAccessAllowed) {
    // Under read access, the handler runs on the process I/O pool while this thread waits and
    // checks for cancellation.
    ProgressIndicatorUtils.awaitWithCheckCanceled(ProcessIOExecutorService.INSTANCE.submit(Callable { handler() }))
  }
  else {
    // A background thread without read access runs the handler directly.
    handler()
  }
}
