package com.intellij.ssh.fus

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.service.fus.collectors.ApplicationUsagesCollector
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.ssh.ConnectionBuilder
import com.intellij.ssh.SshConnectionService
import com.intellij.ssh.TestPasswordProvider
import com.intellij.ssh.TestSshServer
import com.intellij.ssh.config.SshConnectionConfigService
import com.intellij.ssh.fus.SshApplicationUsagesCollector.RemoteServerInfo
import com.intellij.ssh.overrideHomeSshDirectory
import kotlinx.coroutines.runBlocking
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.shell.ProcessShellFactory
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path

/** The probe through the production exec, against the test server with key authentication from the OpenSSH config. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RemoteServerProbeTest {
  /**
   * Created once for the class and shared by both tests.
   */
  private val sshDir: Path = Files.createTempDirectory("probe-ssh")

  /** Replaces what the server runs for every command; by default the command itself, through /bin/sh. */
  @Volatile
  private var remoteCommand: (String) -> String = { it }

  private val server = TestSshServer().apply {
    // Whatever remoteCommand returns becomes the /bin/sh -c script that runs for the requested
    // command.
    server.commandFactory = CommandFactory { channel, command ->
      ProcessShellFactory(command, "/bin/sh", "-c", remoteCommand(command)).createShell(channel)
    }
  }.start()

  /**
   * Passes calls straight to the production exec, so the probe goes through the real connection
   * path.
   */
  private val production = object : SshApplicationUsagesCollectorImpl.ExecAndGetStdio {
    override suspend fun invoke(host: String, port: Int, user: String, command: String) =
      SshApplicationUsagesCollectorImpl.productionExecAndGetStdio(host, port, user, command)
  }

  private fun probe(port: Int = server.port) = runBlocking {
    SshApplicationUsagesCollectorImpl.fetchRemoteServerInfo(Triple(server.user, "127.0.0.1", port), production)
  }

  /**
   * Trimmed and lowercased to match the OS and arch values the probe reports.
   */
  private fun local(vararg command: String) =
    java.lang.ProcessBuilder(*command).start().inputStream.readBytes().decodeToString().trim().lowercase()

  @BeforeAll
  fun setUp() {
    val key = server.writeAuthorizedKey(sshDir.resolve("id_probe"))
    Files.writeString(sshDir.resolve("known_hosts"), server.knownHostsLine + "\n")
    Files.writeString(sshDir.resolve("config"), "Host 127.0.0.1\n  IdentityFile $key\n  UserKnownHostsFile ${sshDir.resolve("known_hosts")}\n")
    overrideHomeSshDirectory(sshDir)
    AdvancedSettings.setEnum("ssh.config.backend", SshConnectionConfigService.Kind.LEGACY)
  }

  @AfterAll
  fun tearDown() {
    // Drops pooled sessions before the server closes.
    SshConnectionService.getInstance().reset()
    server.close()
    overrideHomeSshDirectory(null)
    AdvancedSettings.setEnum("ssh.config.backend", SshConnectionConfigService.Kind.OPENSSH)
  }

  @Test
  fun `the collector reports the OS and architecture of a pooled session's server`() {
    val os = local("uname", "-s")
    val arch = local("uname", "-m")
    val info = probe() as RemoteServerInfo.Known
    assertEquals(os to arch, info.os to info.arch)

    // Opens a session to the test server; the collector's metrics are then expected to report that
    // server's OS and architecture.
    ConnectionBuilder("127.0.0.1").withSshPasswordProvider(TestPasswordProvider(null)).withSshConnectionConfig { it.copy(port = server.port, user = server.user) }
      .connect()
    val collector = ApplicationUsagesCollector.EP_NAME.extensionList.single { it is SshApplicationUsagesCollector }
    assertEquals(setOf(MetricEvent("remote.server", mapOf("os" to os, "arch" to arch))), runBlocking { collector.getMetricsAsync() })
  }

  @Test
  fun `refused commands, unknown answers and unreachable servers`() {
    try {
      // A failing remote command is expected as ForbiddenExec, with the exit code put before the
      // output.
      remoteCommand = { "echo not allowed; exit 3" }
      assertEquals("[Exit code 3] not allowed\n", (probe() as RemoteServerInfo.ForbiddenExec).combinedOutput)

      // Output that names no known OS or architecture gives FailedToParse. Its combined output
      // shows a Windows attempt and a Linux attempt, both returning the same lines.
      remoteCommand = { "echo plan9; echo mips" }
      val unparsable = probe() as RemoteServerInfo.FailedToParse
      assertEquals("Windows: plan9\nmips\n\nLinux: plan9\nmips\n", unparsable.combinedOutput)
    }
    finally {
      // The server is shared by both tests, so the default command must be restored even when an
      // assertion fails.
      remoteCommand = { it }
    }
    // The port of a socket that is bound and then closed, so nothing listens there and the probe
    // returns null.
    val closedPort = ServerSocket(0).use { it.localPort }
    assertNull(probe(closedPort))
  }
}
