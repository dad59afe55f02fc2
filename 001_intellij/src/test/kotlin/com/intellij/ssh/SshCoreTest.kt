/*
 * Exercises the SSH connection layer against one local TestSshServer shared by the whole class. It
 * covers exec processes and their streams, ptys, authentication methods and password providers,
 * and session pooling in SshConnectionService. It also covers forced disconnects, connect
 * timeouts, SFTP, an interactive shell, and settings taken from the connection config. The service
 * is reset after each test so a session pooled and authenticated by one test is not reused by the
 * next.
 */
package com.intellij.ssh

import com.intellij.openapi.project.Project
import com.intellij.ssh.config.AuthMethod
import com.intellij.ssh.config.EnvironmentVariable
import com.intellij.ssh.config.ServerAlive
import com.intellij.ssh.interaction.PlatformSshPasswordProvider
import com.intellij.ssh.ui.SshPasswordPrompt
import com.intellij.util.EventDispatcher
import org.apache.sshd.server.command.CommandFactory
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.TimeUnit

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SshCoreTest {
  private val server = TestSshServer().start()

  @TempDir
  lateinit var tempDir: Path

  private val service get() = SshConnectionService.getInstance()

  @AfterEach
  fun resetPool() {
    service.reset()
  }

  @AfterAll
  fun stopServer() {
    server.close()
  }

  @Test
  fun `exec gives a process with stdin, stdout, stderr and exit code`() {
    // Trace: stdout gets "out", then " got:hello" once the line is read; stderr gets "err"; the
    // exit code is 3. Closing stdin tells the remote side no more input comes.
    val process = server.builder().execBuilder("printf out; printf err >&2; read line; echo \" got:\$line\"; exit 3").execute()
    process.outputStream.apply { write("hello\n".toByteArray()); close() }
    assertEquals("out got:hello\n", process.inputStream.readBytes().decodeToString())
    assertEquals("err", process.errorStream.readBytes().decodeToString())
    assertEquals(3, process.waitFor())
    assertEquals(3, process.exitValue())
    assertFalse(process.isAlive)

    // With the error stream redirected, both lines arrive on stdout, the sleep keeping the stderr
    // line second, and the separate error stream is at its end at once.
    val merged = server.builder().execBuilder("echo one; sleep 0.2; echo two >&2").execute(redirectErrorStream = true)
    assertEquals("one\ntwo\n", merged.inputStream.readBytes().decodeToString())
    assertEquals(-1, merged.errorStream.read())
    assertEquals(0, merged.waitFor())
  }

  @Test
  fun `waitFor with a timeout and destroy behave like a local process`() {
    val process = server.builder().execBuilder("sleep 30").execute()
    // The remote command is still sleeping, so the timed wait gives false and exitValue throws, as
    // with java.lang.Process.
    assertFalse(process.waitFor(300, TimeUnit.MILLISECONDS))
    assertThrows<IllegalThreadStateException> { process.exitValue() }
    process.destroy()
    assertTrue(process.waitFor(10, TimeUnit.SECONDS))
    assertFalse(process.isAlive)
  }

  @Test
  fun `a pty is requested only when asked for`() {
    // A pty sets the remote TERM to vt100 and turns line ends into CR LF, hence the replace.
    assertEquals("vt100\n", server.builder().execBuilder("echo \$TERM").withAllocatePty(true).execute().inputStream.readBytes()
      .decodeToString().replace("\r\n", "\n"))
    assertNotEquals("vt100\n", server.builder().run("echo \$TERM"))
  }

  @Test
  fun `public key, encrypted key and keyboard-interactive authentication`() {
    val plainKey = server.writeAuthorizedKey(tempDir.resolve("id_plain"))
    assertEquals("ok\n", server.builder(TestPasswordProvider(null), AuthMethod.PublicKey(listOf(plainKey), AuthMethod.PublicKey.Agent.NO).toAuthMethods()).run("echo ok"))

    val encryptedKey = server.writeAuthorizedKey(tempDir.resolve("id_encrypted"), passphrase = "key-secret")
    val provider = TestPasswordProvider(null, passphrase = "key-secret")
    val keyAuth = AuthMethod.PublicKey(listOf(encryptedKey), AuthMethod.PublicKey.Agent.NO).toAuthMethods()
    assertEquals("ok\n", server.builder(provider, keyAuth).run("echo ok"))
    // The passphrase is asked only for the encrypted key; distinct allows it to be asked more than
    // once.
    assertEquals(listOf(encryptedKey), provider.passphraseRequests.distinct())

    assertEquals("ok\n", server.builder(auth = AuthMethod.KeyboardInteractive.toAuthMethods()).run("echo ok"))
  }

  @Test
  fun `bad credentials and a missing provider fail`() {
    assertThrows<AuthFailSshTransportException> { server.builder(TestPasswordProvider("wrong")).execBuilder("true").execute() }
    // Without a password provider the builder fails as soon as the exec builder is made, before
    // any connection.
    val noProvider = assertThrows<IllegalStateException> { ConnectionBuilder("127.0.0.1").execBuilder("true") }
    assertEquals("Forgotten sshPasswordProvider", noProvider.message)
  }

  @Test
  fun `the platform provider answers with stored secrets first, then asks when dialogs are allowed`() {
    val asked = mutableListOf<String>()
    val prompt = object : SshPasswordPrompt {
      override fun handleRequest(project: Project?, request: SshPasswordPrompt.Request): String? {
        asked.add(request.message)
        return server.password
      }
    }
    fun provider(stored: String?, allowDialogs: Boolean) =
      PlatformSshPasswordProvider("127.0.0.1", server.port, server.user, { stored }, { null }, { null }, allowDialogs, prompt)

    // Trace: a stored password authenticates without the prompt. With none stored and dialogs
    // allowed, the prompt is asked once. With dialogs disallowed, authentication fails without
    // asking again. The resets in between drop the pooled session, so each step authenticates
    // anew.
    assertEquals("ok\n", server.builder(provider(server.password, allowDialogs = true)).run("echo ok"))
    assertTrue(asked.isEmpty())
    service.reset()
    assertEquals("ok\n", server.builder(provider(null, allowDialogs = true)).run("echo ok"))
    assertEquals(listOf("Password for tester@127.0.0.1:"), asked)
    service.reset()
    assertThrows<AuthFailSshTransportException> { server.builder(provider(null, allowDialogs = false)).execBuilder("true").execute() }
    assertEquals(1, asked.size)
  }

  @Test
  fun `commands to the same server share one pooled session until the service is disposed`() {
    assertEquals("1\n", server.builder().run("echo 1"))
    assertEquals("2\n", server.builder().run("echo 2"))
    val pooled = service.sessions.single()
    // Both runs used one pooled session, and connect hands back that same object.
    assertSame(pooled, server.builder().connect())

    service.reset()
    // Resetting the service disconnects its pooled sessions and empties the pool.
    assertFalse(pooled.isConnected)
    assertTrue(service.sessions.isEmpty())
  }

  @Test
  fun `checkCanAuthenticate answers without throwing and pools only when asked`() {
    // A wrong password gives false instead of an exception.
    assertFalse(server.builder(TestPasswordProvider("wrong")).checkCanAuthenticate())
    assertTrue(server.builder().checkCanAuthenticate(addToPool = false))
    assertTrue(service.sessions.isEmpty())
    // Waits until the server has no session open, so the pooled check that follows starts from a
    // clean server.
    poll("the checked session to close") { server.takeIf { it.activeSessionCount == 0 } }
    assertTrue(server.builder().checkCanAuthenticate(addToPool = true))
    val pooled = service.sessions.single()
    assertTrue(server.builder().checkCanAuthenticate(addToPool = true))
    assertSame(pooled, service.sessions.single())
  }

  @Test
  fun `a forced disconnect closes the socket`() {
    val trigger = EventDispatcher.create(ForceDisconnectListener::class.java)
    val session = server.builder().withDisconnectTrigger(trigger).connect()
    assertTrue(session.isConnected)
    // Firing the trigger through the dispatcher's multicaster closes the session, which the poll
    // waits for.
    trigger.multicaster.forceDisconnect()
    poll("the session to close") { session.takeIf { !it.isConnected } }
  }

  @Test
  fun `the connection timeout bounds the connect`() {
    // A listening socket whose backlog is full leaves new connection attempts hanging.
    ServerSocket(0, 1).use { silent ->
      val fillers = (1..8).map { Socket().apply { runCatching { connect(InetSocketAddress("127.0.0.1", silent.localPort), 200) } } }
      // The fillers only occupy the listener's backlog of one; their own 200 ms connects may fail
      // silently. The builder's connect must then end with an SshException, and the elapsed time
      // must stay under twenty seconds.
      try {
        val started = System.nanoTime()
        assertThrows<SshException> {
          server.builder { it.copy(port = silent.localPort) }.connect(1, TimeUnit.SECONDS)
        }
        assertTrue(Duration.ofNanos(System.nanoTime() - started) < Duration.ofSeconds(20))
      }
      finally {
        fillers.forEach { it.close() }
      }
    }
  }

  @Test
  fun `sftp lists, reads and writes, and the fail-safe channel reopens a dropped channel`() {
    val dir = Files.createDirectories(tempDir.resolve("remote"))
    Files.writeString(dir.resolve("a.txt"), "alpha")
    server.builder().openSftpChannel().use { sftp ->
      sftp.write(dir.resolve("b.txt").toString(), "beta".toByteArray())
      assertEquals(listOf("a.txt", "b.txt"), sftp.list(dir.toString()).sorted())
      assertEquals("alpha", sftp.read(dir.resolve("a.txt").toString()).decodeToString())
      // The written file is also on the local disk, because the test server's paths are local
      // ones.
      assertEquals("beta", Files.readString(dir.resolve("b.txt")))
    }

    val plain = server.builder().openSftpChannel()
    val failSafe = server.builder().openFailSafeSftpChannel()
    assertEquals(2, failSafe.list(dir.toString()).size)
    server.dropChannels()
    poll("the dropped channel to close") { plain.takeIf { !it.isConnected } }
    // After the server drops its channels the plain channel closes, while the fail-safe one still
    // reads and is connected again.
    assertEquals("alpha", failSafe.read(dir.resolve("a.txt").toString()).decodeToString())
    assertTrue(failSafe.isConnected)
    failSafe.close()
  }

  @Test
  fun `the shell runs what is written to it`() {
    server.builder().shellBuilder().open().use { shell ->
      shell.outputStream.apply { write("echo shell-\$((40 + 2))\nexit\n".toByteArray()); flush() }
      assertTrue(shell.inputStream.readBytes().decodeToString().contains("shell-42"))
    }
  }

  @Test
  fun `environment variables, keep-alive and algorithm lists come from the connection config`() {
    val sent = mutableMapOf<String, String>()
    val commands = server.server.commandFactory
    // Records the environment each channel carries, then hands the command to the original
    // factory.
    server.server.commandFactory = CommandFactory { channel, command -> sent.putAll(channel.environment.env); commands.createCommand(channel, command) }
    val configured = server.builder {
      // Inherit takes patterns: PA?H and HOM* bring PATH and HOME with their local values, while
      // PAT adds nothing, as the expected map shows.
      it.copy(environmentVariables = listOf(EnvironmentVariable.Certain("SSH_TEST_VAR", "from config"), EnvironmentVariable.Inherit("PA?H"),
                                            EnvironmentVariable.Inherit("HOM*"), EnvironmentVariable.Inherit("PAT")),
              serverAlive = ServerAlive(Duration.ofSeconds(1), 3),
              ciphers = listOf("aes256-ctr", "aes128-ctr"))
    }
    configured.run("true")
    assertEquals(mapOf("SSH_TEST_VAR" to "from config", "PATH" to System.getenv("PATH"), "HOME" to System.getenv("HOME")), sent)
    assertTrue("aes256-ctr" in server.clientCiphers)
    val before = server.keepAlives.get()
    // A one-second keep-alive interval must raise the server's keep-alive count within two and a
    // half seconds.
    Thread.sleep(2500)
    assertTrue(server.keepAlives.get() > before)

    // A cipher the server does not know leaves nothing to agree on, so the connect fails.
    assertThrows<SshException> { server.builder { it.copy(ciphers = listOf("no-such-cipher")) }.connect() }
  }
}
