package com.intellij.ssh.fus

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.service.fus.collectors.ApplicationUsagesCollector
import com.intellij.openapi.diagnostic.logger
import com.intellij.ssh.SshConnectionService

/**
 * Logger shared by the other files of this package.
 */
internal val LOG = logger<SshApplicationUsagesCollector>()

/** Values of `uname -s` (lowercased) and of the Windows `OS` variable that the statistics accept. */
internal val remoteOsList: List<String> = listOf("linux", "darwin", "freebsd", "openbsd", "netbsd", "sunos", "aix", "windows_nt")

/** Values of `uname -m` and of the Windows `PROCESSOR_ARCHITECTURE` variable (lowercased) that the statistics accept. */
internal val remoteArchList: List<String> =
  listOf("x86_64", "amd64", "aarch64", "arm64", "armv7l", "armv6l", "i686", "i386", "x86", "ppc64le", "s390x", "riscv64")

/** Reports the OS and architecture of the servers the pooled SSH sessions are connected to. */
class SshApplicationUsagesCollector : ApplicationUsagesCollector() {
  // The outcome of probing one (user, host, port).
  sealed class RemoteServerInfo {
    /** (user, host, port) */
    abstract val userHostPort: Triple<String, String, Int>
    /**
     * Raw probe output, never put into an event. It may carry an "[Exit code N]" prefix, or both
     * probes' outputs labelled "Windows:" and "Linux:".
     */
    abstract val combinedOutput: String

    /**
     * os and arch are lowercase: the Unix probe takes them from the lists above, and the Windows
     * probe lowercases them.
     */
    data class Known(override val userHostPort: Triple<String, String, Int>, val os: String, val arch: String,
                     override val combinedOutput: String) : RemoteServerInfo()

    /**
     * The command ran, but its output matched no known OS and architecture.
     */
    data class FailedToParse(override val userHostPort: Triple<String, String, Int>, override val combinedOutput: String) : RemoteServerInfo()

    /**
     * The command exited non-zero or timed out, or printed nothing.
     */
    data class ForbiddenExec(override val userHostPort: Triple<String, String, Int>, override val combinedOutput: String) : RemoteServerInfo()
  }

  override fun getGroup(): EventLogGroup = GROUP

  /** One event per kind of server; user names and hosts are not reported. */
  override suspend fun getMetricsAsync(): Set<MetricEvent> =
    SshConnectionService.getInstance().sessions.map { Triple(it.user, it.host, it.port) }.distinct()
      .mapNotNull { SshApplicationUsagesCollectorImpl.fetchRemoteServerInfo(it, ProductionExecAndGetStdio) }
      .map { info ->
        when (info) {
          is RemoteServerInfo.Known -> MetricEvent("remote.server", mapOf("os" to info.os, "arch" to info.arch))
          is RemoteServerInfo.FailedToParse -> MetricEvent("remote.server.failed.to.parse", emptyMap())
          is RemoteServerInfo.ForbiddenExec -> MetricEvent("remote.server.forbidden.exec", emptyMap())
        }
      }
      .toSet()

  // Passed in as the ExecAndGetStdio, so the probes do not depend on how a command is run.
  private object ProductionExecAndGetStdio : SshApplicationUsagesCollectorImpl.ExecAndGetStdio {
    override suspend fun invoke(host: String, port: Int, user: String, command: String) =
      SshApplicationUsagesCollectorImpl.productionExecAndGetStdio(host, port, user, command)
  }

  private companion object {
    /**
     * Its events are remote.server with os and arch, remote.server.failed.to.parse and
     * remote.server.forbidden.exec.
     */
    val GROUP = EventLogGroup("ssh.remote.servers", 1)
  }
}
