/*
 * Runs remote processes built from GeneralCommandLine against one local TestSshServer, whose
 * commands go through /bin/sh with a fake sudo script first in PATH. The tests cover argument
 * quoting and environment, sudo password prompts with and without a pty, telling key files apart,
 * and connection checks with validation, timeouts and cancellation. The server is built once for
 * the class and closed after all tests. The connection service is reset after each test so no
 * pooled session carries over.
 */
package com.intellij.ssh

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.ssh.config.unified.SshCredentialsVerifier
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.shell.ProcessShellFactory
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread

/**
 * One instance per class lets the server be an ordinary field built once, and lets the AfterAll
 * method be a member.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RemoteCommandLineTest {
  @TempDir
  lateinit var tempDir: Path

  /** Commands run by /bin/sh with a fake `sudo` first in PATH. */
  private val server = TestSshServer().apply {
    // The fake sudo gets its own temporary directory because the TempDir field is not yet injected
    // while this initializer runs.
    val bin = Files.createTempDirectory("fake-sudo")
    val sudo = bin.resolve("sudo")
    Files.writeString(sudo, FAKE_SUDO)
    sudo.toFile().setExecutable(true)
    // Kotlin interpolation puts the fake sudo's directory inside single quotes, while $PATH is
    // escaped so the remote shell expands it.
    server.commandFactory = CommandFactory { channel, command ->
      ProcessShellFactory(command, "/bin/sh", "-c", "PATH='$bin':\$PATH; $command").createShell(channel)
    }
  }.start()

  @AfterEach
  fun resetPool() = SshConnectionService.getInstance().reset()

  @AfterAll
  fun stopServer() = server.close()

  @Test
  fun `a local command line runs remotely with its environment, directory, input and quoted arguments`() {
    val workDir = Files.createDirectories(tempDir.resolve("work dir"))
    val input = Files.writeString(tempDir.resolve("in 'put'"), "line1\n")
    // The script prints $A, the remote-run marker and the working directory, copies stdin, then
    // prints $1, since the second "sh" is $0. The expected output shows that the quotes, the
    // dollar signs, the backticks and the space in the directory name all arrive literally. Exit
    // code 3 is passed back as well.
    val commandLine = GeneralCommandLine("sh", "-c", "printf '%s|%s|%s|' \"\$A\" \"\$JETBRAINS_REMOTE_RUN\" \"\$(pwd)\"; cat; printf '|%s' \"\$1\"; exit 3",
                                         "sh", "it's \$HOME; `x`")
      .withWorkDirectory(workDir.toFile())
      .withInput(input.toFile())
    commandLine.environment["A"] = "x 'y'"
    val process = server.builder().processBuilder(commandLine).start()
    assertEquals("x 'y'|1|$workDir|line1\n|it's \$HOME; `x`", process.inputStream.readBytes().decodeToString())
    assertEquals(3, process.waitFor())

    // With escaping turned off the arguments reach the remote shell as written, so the shell
    // expands $((1+2)) to 3.
    val unescaped = GeneralCommandLine("echo", "\$((1+2))", "a", "b").apply { doNotEscapeArgs() }
    assertEquals("3 a b\n", server.builder().processBuilder(unescaped).start().inputStream.readBytes().decodeToString())
  }

  /**
   * Answers each provide call by its call number, recording the flag of each call and counting
   * wrong-password reports; a call past the last answer throws.
   */
  private class Passwords(vararg val answers: String?) : PasswordStringProvider {
    val asked = mutableListOf<Boolean>()
    var wrong = 0

    override fun provide(tellThatPreviousPasswordWasWrong: Boolean): String? {
      asked += tellThatPreviousPasswordWasWrong
      return answers[asked.size - 1]
    }

    override fun previousPasswordWasWrong() {
      wrong++
    }
  }

  @Test
  fun `sudo prompts are answered, retried after a wrong password and given up without one`() {
    val command = GeneralCommandLine("sh", "-c", "read x; echo out:\$x; echo err >&2")
    for (pty in listOf(false, true)) {
      val nl = if (pty) "\r\n" else "\n"
      // Trace: "wrong" makes the fake sudo print its retry message, so the provider is asked again
      // with true, and "right" lets the command run. That gives asks [false, true] and one wrong
      // report.
      val passwords = Passwords("wrong", "right")
      val process = server.builder().processBuilder(command).withAllocatePty(pty).withRunViaSudo(RunViaSudoInfo(), passwords).start()
      process.outputStream.apply { write("data\n".toByteArray()); flush() }
      // With a pty, err reaches stdout because the fake sudo merges the streams, and stderr stays
      // empty.
      val expected = if (pty) "out:data${nl}err$nl" else "out:data$nl"
      assertEquals(expected, process.inputStream.readBytes().decodeToString(), "pty=$pty")
      assertEquals(if (pty) "" else "err\n", process.errorStream.readBytes().decodeToString())
      assertEquals(listOf(false, true), passwords.asked)
      assertEquals(1, passwords.wrong)

      // Null on the second ask gives up: the fake sudo's next read hits closed input, so it prints
      // the no-password message and exits 1. The message goes to stdout with a pty and to stderr
      // without.
      val giveUp = Passwords("wrong", null)
      val stopped = server.builder().processBuilder(command).withAllocatePty(pty).withRunViaSudo(RunViaSudoInfo(), giveUp).start()
      assertEquals(listOf(false, true), giveUp.asked)
      assertTrue(stopped.waitFor(10, TimeUnit.SECONDS), "sudo ends once its input is closed")
      assertEquals(1, stopped.exitValue())
      assertEquals("sudo: no password was provided$nl", (if (pty) stopped.inputStream else stopped.errorStream).readBytes().decodeToString())
    }
  }

  @Test
  fun `key files are told apart by whether they are keys and need a passphrase`() {
    fun keygen(name: String, passphrase: String): File {
      val file = tempDir.resolve(name).toFile()
      // An empty -N passphrase writes an unencrypted key; this test needs ssh-keygen on the local
      // PATH.
      val process = java.lang.ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", passphrase, "-f", file.path).start()
      assertEquals(0, process.waitFor())
      return file
    }
    val plain = keygen("plain", "")
    val encrypted = keygen("encrypted", "secret phrase")
    val noKey = Files.writeString(tempDir.resolve("no-key"), "just text\n").toFile()

    // ValidKeyPair carries whether a passphrase is needed; a text file and a missing file both
    // give InvalidKeyPair.
    assertEquals(ValidKeyPair(false), analyzeKeyPair(plain, SshBackendLibrary.SSHJ))
    assertEquals(ValidKeyPair(true), analyzeKeyPair(encrypted, SshBackendLibrary.SSHJ))
    assertTrue(analyzeKeyPair(noKey, SshBackendLibrary.SSHJ) is InvalidKeyPair)
    assertTrue(analyzeKeyPair(File(tempDir.toFile(), "missing"), SshBackendLibrary.SSHJ) is InvalidKeyPair)
    // Only the encrypted key may need a passphrase; the unencrypted key, the text file and a blank
    // path all give false.
    assertEquals(listOf(true, false, false, false), listOf(encrypted.path, plain.path, noKey.path, "  ").map {
      isPassphraseMayBeRequired(it, SshBackendLibrary.SSHJ)
    })
    assertTrue(isPrivateKeyNotEncrypted(plain.path, SshBackendLibrary.SSHJ))
  }

  private fun credentials(host: String, port: Int) = TestCredentials(host, port, server.user, password = server.password, skip = true)

  @Test
  fun `checking a connection validates, authenticates within the timeout and disconnects when cancelled`() {
    assertTrue(credentials("127.0.0.1", server.port).checkConnection(Duration.ofSeconds(10), null, allowDialogs = false))

    // A blank host fails validation before any connection, and checkConnection throws with the
    // same message the verifier gives for these credentials.
    val invalid = credentials(" ", server.port)
    val expected = SshCredentialsVerifier.validate(SshCredentialsVerifier.ValidationMode.WITHOUT_SLOW_KEY_CHECKS, invalid, 1000,
                                                   SshBackendLibrary.SSHJ)!!.errorMessage
    assertEquals(expected, assertThrows<RuntimeException> { invalid.checkConnection(Duration.ofSeconds(10), null) }.message)

    // No time left after validation: no connection is tried.
    assertThrows<TimeoutException> { credentials("127.0.0.1", server.port).checkConnection(Duration.ZERO, null) }

    // A server that accepts the connection but never answers: cancelling closes the attempt.
    ServerSocket(0).use { silent ->
      val indicator = EmptyProgressIndicator()
      // Accepts one connection and reads until the client closes it, so this thread ending shows
      // the attempt was closed.
      val attempt = thread { silent.accept().use { it.getInputStream().readAllBytes() } }
      thread { Thread.sleep(500); indicator.cancel() }
      assertThrows<ProcessCanceledException> {
        credentials("127.0.0.1", silent.localPort).checkConnection(Duration.ofSeconds(30), indicator, allowDialogs = false)
      }
      attempt.join(5000)
      assertFalse(attempt.isAlive, "the connection attempt was closed")
    }
  }

  /**
   * The script receives sudo's arguments, so $3 is the prompt, and shift 4 drops -S, -p, the
   * prompt and --, leaving the command in $@. It gives up with exit 1 after three wrong passwords.
   * The ${'$'} pieces put a literal dollar sign into the raw string, and the added newline ends
   * the script's last line.
   */
  private companion object {
    /** Answers like `sudo -S -p PROMPT -- command…`: the password is "right"; with a terminal, stderr joins stdout and lines end in CR LF. */
    val FAKE_SUDO = """
      #!/bin/sh
      prompt=${'$'}3; shift 4
      nl='\n'
      if [ "${'$'}TERM" = vt100 ]; then exec 2>&1; nl='\r\n'; fi
      for i in 1 2 3; do
        printf '%s' "${'$'}prompt" >&2
        IFS= read -r password || { printf "sudo: no password was provided${'$'}nl" >&2; exit 1; }
        [ "${'$'}nl" = '\n' ] || printf '\r\n'
        if [ "${'$'}password" = right ]; then
          [ "${'$'}nl" = '\n' ] && exec "${'$'}@"
          "${'$'}@" 2>&1 | sed -u 's/${'$'}/\r/'
          exit
        fi
        printf "Sorry, try again.${'$'}nl" >&2
      done
      exit 1
    """.trimIndent() + "\n"
  }
}
