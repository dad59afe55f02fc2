/*
 * Runs a uname command through the given ExecAndGetStdio and parses its lines into a
 * RemoteServerInfo. It matches the lines against remoteOsList and remoteArchList, and it maps exec
 * failures and connection problems to their own outcomes.
 */
package com.intellij.ssh.fus

import com.intellij.openapi.diagnostic.debug
import com.intellij.ssh.fus.SshApplicationUsagesCollector.RemoteServerInfo
import kotlinx.coroutines.CoroutineScope

internal class SshApplicationUsagesCollectorImplFetchRemoteServerInfoLinuxInfoFutureClosure(
  private val execAndGetStdio: SshApplicationUsagesCollectorImpl.ExecAndGetStdio,
  private val host: String,
  private val port: Int,
  private val user: String,
  private val uhpTriple: Triple<String, String, Int>,
) : suspend (CoroutineScope) -> RemoteServerInfo? {

  override suspend fun invoke(scope: CoroutineScope): RemoteServerInfo? {
    // prints the OS name and the machine architecture on separate lines
    val command = "/bin/sh -c 'uname -s || uname -o && uname -m'"
    val result = execAndGetStdio(host, port, user, command)

    LOG.debug { "Output of remote server info command executed on $user@$host:$port (unix): $result" }

    return when (result) {
      is SshApplicationUsagesCollectorImpl.ExecAndGetOutputResult.Success -> {
        val stdio = result.stdio
        // Lines are trimmed and lowercased into a set, so their order does not matter;
        // "Linux\nx86_64\n" gives {"linux", "x86_64", ""}.
        val parts = stdio.splitToSequence("\n").map { it.trim() }.map { it.lowercase() }.toMutableSet()

        // The OS is the first entry of remoteOsList found in the set, so the list order decides
        // between candidates, not the output order.
        val os = remoteOsList.firstOrNull { it in parts } ?: run {
          return RemoteServerInfo.FailedToParse(uhpTriple, stdio)
        }

        // Removing the OS stops the same token from also counting as the architecture.
        parts.remove(os)

        val arch = remoteArchList.firstOrNull { it in parts } ?: run {
          return RemoteServerInfo.FailedToParse(uhpTriple, stdio)
        }

        // Both values come from the lists, so checkKnownValues returns Known here.
        SshApplicationUsagesCollectorImpl.checkKnownValues(RemoteServerInfo.Known(uhpTriple, os, arch, stdio))
      }
      is SshApplicationUsagesCollectorImpl.ExecAndGetOutputResult.Failure -> {
        // A timeout shows up here as "[Exit code -1]" followed by the partial output.
        RemoteServerInfo.ForbiddenExec(uhpTriple, "[Exit code ${result.code}] ${result.stdio}")
      }
      // Connection problems give null rather than a RemoteServerInfo.
      SshApplicationUsagesCollectorImpl.ExecAndGetOutputResult.ConnectionProblem -> null
    }
  }
}
