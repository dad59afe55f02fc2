/*
 * Turns remote credentials into SSH connection builders and shell command strings for remote runs.
 * connectionBuilder sets a password provider, a progress indicator, a connection-config transform
 * and OpenSSH config parsing on a ConnectionBuilder. execBuilder folds a GeneralCommandLine into
 * one shell string in a fixed order: the env prefix, then input redirection, then sudo wrapping,
 * then the directory change. checkConnection first validates the credentials without slow key
 * checks. It then spends what is left of the timeout on an authentication attempt on another
 * thread, and forces a disconnect if that wait is cancelled.
 */
@file:JvmName("RemoteCredentialsUtil")

package com.intellij.ssh

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.ide.IdeCoreBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.util.ProgressIndicatorUtils
import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteCredentials
import com.intellij.remote.RemoteFile
import com.intellij.ssh.config.SshConnectionConfig
import com.intellij.ssh.config.changeSshConnectionConfig
import com.intellij.ssh.config.unified.SshCredentialsVerifier
import com.intellij.ssh.interaction.PlatformSshPasswordProvider
import com.intellij.ssh.process.CommandLineUtil
import com.intellij.ssh.ui.SshPasswordPrompt
import com.intellij.util.EventDispatcher
import org.jetbrains.annotations.ApiStatus
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The password provider is tied to these credentials and gets allowDialogs and the optional
 * prompt, and OpenSSH config parsing is turned on only when shouldUseOpenSshConfig returns true.
 */
@ApiStatus.Internal
@JvmOverloads
fun RemoteCredentials.connectionBuilder(
  project: Project? = null,
  progressIndicator: ProgressIndicator? = null,
  allowDialogs: Boolean = true,
  passwordPrompt: SshPasswordPrompt? = null,
): ConnectionBuilder =
  ConnectionBuilder(host)
    .withSshPasswordProvider(PlatformSshPasswordProvider(this, allowDialogs, passwordPrompt))
    .withProgressIndicator(progressIndicator)
    .withSshConnectionConfig(this::changeSshConnectionConfig)
    .withParsingOpenSSHConfig(shouldUseOpenSshConfig())

fun ConnectionBuilder.processBuilder(commandLine: GeneralCommandLine): ProcessBuilder = ProcessBuilder(this, commandLine)

private const val JETBRAINS_REMOTE_RUN = "JETBRAINS_REMOTE_RUN"

/**
 * The cd is added after sudo patching, so the directory change runs in the outer shell and exec
 * then replaces that shell with the sudo-wrapped command.
 */
internal fun ConnectionBuilder.execBuilder(commandLine: GeneralCommandLine,
                                           changeDir: Boolean,
                                           runViaSudoInfo: RunViaSudoInfo?,
                                           allocatePty: Boolean): ExecBuilder {
  // The marker goes into the command line's own environment map before any string is built from
  // it.
  commandLine.environment.put(JETBRAINS_REMOTE_RUN, "1")
  var command: String = getCommandLineString(commandLine)

  // A Windows-style executable path skips the env prefix and the sudo patching, and it also sets
  // how the input and working-directory paths are rendered.
  val isWindowsPath = RemoteFile.isWindowsPath(commandLine.exePath)
  if (!isWindowsPath) {
    command = CommandLineUtil.addEnvCommand(commandLine, command)
  }
  val input = commandLine.inputFile?.getSystemDependentPath(isWindowsPath)
  if (input != null) {
    // POSIX quoting is used here whether or not the path is Windows-style.
    command += " < ${com.intellij.execution.CommandLineUtil.posixQuote(input)}"
  }
  if (!isWindowsPath && runViaSudoInfo != null) {
    command = runViaSudoInfo.patchCommand(command)
  }
  // For example, working directory /srv/app and command ls become roughly cd /srv/app; exec ls,
  // with the path quoted.
  if (changeDir && commandLine.workDirectory != null) {
    val workingDir = commandLine.workDirectory.getSystemDependentPath(isWindowsPath)
    command = "cd " + com.intellij.execution.CommandLineUtil.posixQuote(workingDir) + "; " + "exec $command"
  }
  return execBuilder(command)
    .withAllocatePty(allocatePty)
}

/**
 * Maps a local File path to the remote path form chosen by isWindowsPath.
 */
private fun File.getSystemDependentPath(isWindowsPath: Boolean): String {
  val file = RemoteFile.createRemoteFile(this.path, isWindowsPath)
  return file.path
}

/**
 * The raw command-line string is used only when DO_NOT_ESCAPE_CMD_ARGS is set to true. Otherwise
 * each element of the command list goes through RemoteCredentialsUtilGetCommandLineStringClosure
 * and the results are joined with single spaces.
 */
private fun getCommandLineString(commandLine: GeneralCommandLine): String {
  val doNotEscape = commandLine.getUserData(DO_NOT_ESCAPE_CMD_ARGS)
  if (doNotEscape != null && doNotEscape) {
    return commandLine.commandLineString
  }
  return commandLine.getCommandLineList(null).joinToString(" ", transform = RemoteCredentialsUtilGetCommandLineStringClosure)
}

/**
 * Must not run on the dispatch thread. A failed validation throws with the validator's message,
 * and a timeout used up by validation throws TimeoutException. Cancellation is rethrown after a
 * forced disconnect; otherwise the result tells whether authentication succeeded.
 */
@ApiStatus.Experimental
fun RemoteCredentials.checkConnection(timeout: Duration,
                                      progressIndicator: ProgressIndicator?,
                                      sshPasswordPrompt: SshPasswordPrompt? = null,
                                      allowDialogs: Boolean = true): Boolean {
  ApplicationManager.getApplication().assertIsNonDispatchThread()

  // The deadline is fixed before validation, so the connection gets only the time that remains; a
  // 10 s timeout with 3 s spent validating leaves 7000 ms.
  val finishBefore = System.currentTimeMillis() + timeout.toMillis()
  val validationResult = SshCredentialsVerifier.validate(
    SshCredentialsVerifier.ValidationMode.WITHOUT_SLOW_KEY_CHECKS,
    this@checkConnection, timeout.toMillis(), SshBackendLibrary.get()
  )
  if (validationResult != null) {
    throw RuntimeException(validationResult.errorMessage)
  }

  val timeoutMsLeft = finishBefore - System.currentTimeMillis()
  if (timeoutMsLeft <= 0) {
    throw TimeoutException("Timeout occurred during credentials check")
  }

  val forceDisconnectDispatcher = EventDispatcher.create(ForceDisconnectListener::class.java)
  var builder: ConnectionBuilder = connectionBuilder(
    progressIndicator = progressIndicator,
    allowDialogs = allowDialogs,
    passwordPrompt = sshPasswordPrompt
  )
    .withDisconnectTrigger(forceDisconnectDispatcher)
    .withConnectionTimeout(timeoutMsLeft, TimeUnit.MILLISECONDS)
  // When dialogs are not allowed, the connection config also goes through
  // RemoteCredentialsUtilCheckConnectionConnectionBuilderClosure.
  if (!allowDialogs) {
    builder = builder.withSshConnectionConfig(RemoteCredentialsUtilCheckConnectionConnectionBuilderClosure)
  }

  progressIndicator?.text = IdeCoreBundle.message("progress.message.connecting.to", builder.userHostPort)

  // The attempt runs asynchronously so that this thread can wait while polling for cancellation,
  // and true is passed as addToPool.
  val checkResult = CompletableFuture.supplyAsync {
    builder.checkCanAuthenticate(true)
  }
  try {
    return ProgressIndicatorUtils.awaitWithCheckCanceled(checkResult, progressIndicator)
  }
  catch (e: ProcessCanceledException) {
    // The future may keep running once the wait is abandoned, so the disconnect trigger given to
    // the builder is fired before rethrowing.
    forceDisconnectDispatcher.multicaster.forceDisconnect()
    throw e
  }
}

// Turns off interactive handling in an OpenSSH-like host key verifier; other verifiers are kept as they are
internal fun declineHostKeyVerifierDialogs(source: SshConnectionConfig): SshConnectionConfig =
  source.copy(
    hostKeyVerifier = with(source.hostKeyVerifier) {
      // The verifier is rebuilt with the same known-hosts files and checking settings, and only
      // allowDialogs changes, to false.
      if (this is OpenSshLikeHostKeyVerifier)
        OpenSshLikeHostKeyVerifier(
          knownHostsFiles, strictHostKeyChecking, hashKnownHosts, allowDialogs = false
        )
      else
        this
    }
  )
