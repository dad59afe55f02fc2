/*
 * Finds the operating system and processor architecture of a remote SSH host. It starts two
 * concurrent IO tasks in the caller's scope: a separately defined Linux probe and an inline
 * Windows command. The Windows result is awaited first and chooses which branch handles the Linux
 * result. Each branch yields Known, FailedToParse, ForbiddenExec or null.
 */
package com.intellij.ssh.fus

import com.intellij.ssh.fus.SshApplicationUsagesCollector.RemoteServerInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

// Runs the Linux and the Windows probe in parallel and reconciles their results.
internal class SshApplicationUsagesCollectorImplFetchRemoteServerInfoClosure(
  private val uhpTriple: Triple<String, String, Int>,
  private val execAndGetStdio: SshApplicationUsagesCollectorImpl.ExecAndGetStdio
) : suspend (CoroutineScope) -> RemoteServerInfo? {
  override suspend fun invoke(scope: CoroutineScope): RemoteServerInfo? {
    val (user, host, port) = uhpTriple

    val linuxInfoFuture = scope.async(
      Dispatchers.IO,
      block = SshApplicationUsagesCollectorImplFetchRemoteServerInfoLinuxInfoFutureClosure(execAndGetStdio, host, port, user, uhpTriple)
    )
    val windowsInfoFuture = scope.async(Dispatchers.IO) {
      val execAndGetOutputResult = execAndGetStdio(
        host, port, user, "cmd /c \"set OS & set PROCESSOR_ARCHITECTURE\""
      )
      if (LOG.isDebugEnabled) {
        LOG.debug("Output of remote server info command executed on $user@$host:$port (win): $execAndGetOutputResult")
      }
      when (execAndGetOutputResult) {
        is SshApplicationUsagesCollectorImpl.ExecAndGetOutputResult.Success -> {
          val stdio = execAndGetOutputResult.stdio
          // Trimming the whole output and then each line's carriage return turns CRLF output such
          // as "OS=Windows_NT\r\nPROCESSOR_ARCHITECTURE=AMD64\r\n" into two clean entries.
          val stdioLines = stdio.trim().split("\n").map { it.trim('\r') }
          // Blank output splits into one empty string and counts as a forbidden exec, not a parse
          // failure.
          if (stdioLines == listOf("")) {
            RemoteServerInfo.ForbiddenExec(uhpTriple, stdio)
          } else if (stdioLines.size != 2) {
            RemoteServerInfo.FailedToParse(uhpTriple, stdio)
          } else {
            // Either lookup may return null, and that case is handled as a parse failure below.
            val os = with(SshApplicationUsagesCollectorImpl) { stdioLines.firstValueOfPrefix("OS=") }
            val processArch = with(SshApplicationUsagesCollectorImpl) { stdioLines.firstValueOfPrefix("PROCESSOR_ARCHITECTURE=") }
            if (os != null && processArch != null) {
              // Both values are lowercased before checkKnownValues sees them.
              SshApplicationUsagesCollectorImpl.checkKnownValues(RemoteServerInfo.Known(
                uhpTriple, os.lowercase(), processArch.lowercase(), stdio
              ))
            } else {
              RemoteServerInfo.FailedToParse(uhpTriple, stdio)
            }
          }
        }
        is SshApplicationUsagesCollectorImpl.ExecAndGetOutputResult.Failure -> {
          // A failed command is treated as forbidden, and its exit code is put in front of its
          // output.
          RemoteServerInfo.ForbiddenExec(uhpTriple, "[Exit code " + execAndGetOutputResult.code + "] " + execAndGetOutputResult.stdio)
        }
        SshApplicationUsagesCollectorImpl.ExecAndGetOutputResult.ConnectionProblem -> {
          // A connection problem yields null, which hands the decision to the Linux result.
          null
        }
      }
    }

    val windowsInfo = windowsInfoFuture.await()
    when (windowsInfo) {
      is RemoteServerInfo.Known -> {
        return when (val linuxInfo = linuxInfoFuture.await()) {
          is RemoteServerInfo.Known -> {
            // Both probes recognising the host is contradictory, so this reports a parse failure
            // that keeps both outputs.
            RemoteServerInfo.FailedToParse(windowsInfo.userHostPort, "Windows: ${windowsInfo.combinedOutput}\nLinux: ${linuxInfo.combinedOutput}")
          }
          is RemoteServerInfo.FailedToParse, is RemoteServerInfo.ForbiddenExec, null -> {
            windowsInfo
          }
        }
      }
      is RemoteServerInfo.FailedToParse -> {
        return when (val linuxInfo = linuxInfoFuture.await()) {
          is RemoteServerInfo.Known -> {
            // A recognised Linux result outranks a Windows failure.
            linuxInfo
          }
          is RemoteServerInfo.FailedToParse -> {
            RemoteServerInfo.FailedToParse(windowsInfo.userHostPort, "Windows: ${windowsInfo.combinedOutput}\nLinux: ${linuxInfo.combinedOutput}")
          }
          is RemoteServerInfo.ForbiddenExec, null -> {
            // When neither probe recognises the host, the Windows failure is kept.
            windowsInfo
          }
        }
      }
      is RemoteServerInfo.ForbiddenExec -> {
        return when (val linuxInfo = linuxInfoFuture.await()) {
          is RemoteServerInfo.Known -> {
            linuxInfo
          }
          is RemoteServerInfo.FailedToParse -> {
            RemoteServerInfo.FailedToParse(windowsInfo.userHostPort, "Windows: ${windowsInfo.combinedOutput}\nLinux: ${linuxInfo.combinedOutput}")
          }
          is RemoteServerInfo.ForbiddenExec, null -> {
            windowsInfo
          }
        }
      }
      null -> {
        // With no Windows result, the Linux result is returned as it is, and it may also be null.
        return linuxInfoFuture.await()
      }
    }
  }
}
