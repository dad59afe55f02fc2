/*
 * Works out a remote machine's OS and architecture over SSH for usage statistics.
 * fetchRemoteServerInfo runs a closure inside a coroutineScope and uses the supplied
 * ExecAndGetStdio to run commands. productionExecAndGetStdio is the SSH version of that call: it
 * opens a connection, runs the command, waits up to 15 seconds and returns an
 * ExecAndGetOutputResult. checkKnownValues turns a parsed result into FailedToParse when its
 * values are not on the known lists.
 */
package com.intellij.ssh.fus

import com.intellij.openapi.diagnostic.debug
import com.intellij.ssh.ConnectionBuilder
import com.intellij.ssh.fus.SshApplicationUsagesCollector.RemoteServerInfo
import com.intellij.ssh.interaction.PlatformSshPasswordProvider
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal object SshApplicationUsagesCollectorImpl {

  @VisibleForTesting
  suspend fun fetchRemoteServerInfo(
    uhpTriple: Triple<String, String, Int>,
    execAndGetStdio: ExecAndGetStdio,
  ): RemoteServerInfo? = coroutineScope(SshApplicationUsagesCollectorImplFetchRemoteServerInfoClosure(uhpTriple, execAndGetStdio))

  /**
   * Keeps the result as Known only when both os and arch are on remoteOsList and remoteArchList.
   * Otherwise it returns FailedToParse with the same userHostPort and output, for example when the
   * OS is listed but the architecture is not.
   */
  internal fun checkKnownValues(known: RemoteServerInfo.Known): RemoteServerInfo = when {
    known.os in remoteOsList && known.arch in remoteArchList -> RemoteServerInfo.Known(known.userHostPort, known.os, known.arch, known.combinedOutput)
    else -> RemoteServerInfo.FailedToParse(known.userHostPort, known.combinedOutput)
  }

  /**
   * Returns the rest of the first element that starts with prefix, or null if none does; for
   * ["os=linux"] and "os=" it returns "linux".
   */
  internal fun List<String>.firstValueOfPrefix(prefix: String): String? = this.firstOrNull { it.startsWith(prefix) }?.substring(prefix.length)

  internal suspend fun productionExecAndGetStdio(host: String, port: Int, user: String, command: String): ExecAndGetOutputResult {
    val process = try {
      ConnectionBuilder(host)
        .withSshPasswordProvider(
          PlatformSshPasswordProvider(
            host,
            port,
            user,
            SshApplicationUsagesCollectorImplProductionExecAndGetStdioPasswordClosure,
            SshApplicationUsagesCollectorImplProductionExecAndGetStdioPassphraseClosure,
            SshApplicationUsagesCollectorImplProductionExecAndGetStdioPrivateKeyPathClosure,
            false,
          )
        )
        .withSshConnectionConfig(SshApplicationUsagesCollectorImplProductionExecAndGetStdioConnectionConfigClosure(port, user))
        .execBuilder(command)
        .execute()
    }
    catch (err: IOException) {
      // An IOException while connecting or starting the command becomes ConnectionProblem, which
      // is kept apart from Failure, the result for a command that ran but failed.
      LOG.debug { "Failed to collect remote server info stats for $user@$host:$port: $err" }
      return ExecAndGetOutputResult.ConnectionProblem
    }

    // The buffer is created outside withTimeout so that the stdout collected so far can still be
    // read after a timeout.
    val stdoutBuffer = ByteArrayOutputStream()

    try {
      return withTimeout(15.seconds, SshApplicationUsagesCollectorImplProductionExecAndGetStdioClosure(process, stdoutBuffer, user, host, port))
    }
    catch (e: TimeoutCancellationException) {
      val stdio = stdoutBuffer.toByteArray().decodeToString()
      LOG.debug { "The process for getting stats didn't exit in specified timeout. Collected stdout is:\n$stdio" }
      // A timeout is reported as Failure with code -1, carrying whatever stdout had arrived.
      return ExecAndGetOutputResult.Failure(-1, stdio)
    }
  }

  @VisibleForTesting
  internal interface ExecAndGetStdio {
    /**
     * Takes the same parameters as productionExecAndGetStdio, so fetchRemoteServerInfo can run
     * against either that or another implementation.
     */
    suspend operator fun invoke(host: String, port: Int, user: String, command: String): ExecAndGetOutputResult
  }

  sealed interface ExecAndGetOutputResult {
    data class Success(val stdio: String) : ExecAndGetOutputResult
    data class Failure(val code: Int, val stdio: String) : ExecAndGetOutputResult

    data object ConnectionProblem : ExecAndGetOutputResult
  }
}
