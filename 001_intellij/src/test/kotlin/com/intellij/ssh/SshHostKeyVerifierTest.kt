/*
 * Checks how the OpenSSH-style host key verifier treats known, unknown and changed server keys
 * under each strict-checking mode, against one test SSH server shared by the whole class. Each
 * test writes a known_hosts file in a fresh temp directory and connects through a verifier from
 * the helper. It then checks the command's output, the callbacks recorded in asked and the lines
 * left in the file. The connection service is reset before every connect and after every test, and
 * asked is cleared, so no test sees another test's cached session or callback log.
 */
package com.intellij.ssh

import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking
import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking.*
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.awt.GraphicsEnvironment
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.JOptionPane

/**
 * PER_CLASS lets the field initialiser start one server and a non-static AfterAll method stop it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SshHostKeyVerifierTest {
  private val server = TestSshServer().start()

  @TempDir
  lateinit var tempDir: Path
  private val knownHosts: Path get() = tempDir.resolve("known_hosts")

  /** Calls to the verifier's callbacks: (changed?, hostName, keyType, fingerprint, path). */
  private val asked = mutableListOf<List<Any>>()

  /**
   * The first lambda records true and the second false, which is the changed flag at the head of
   * each asked entry. Both return answer, so with answer false an ASK prompt refuses the key.
   */
  private fun verifier(strict: StrictHostKeyChecking, hashed: Boolean = false, answer: Boolean = false) =
    OpenSshLikeHostKeyVerifier(listOf(knownHosts.toFile()), strict, hashed,
                               { h, t, f, p -> asked += listOf(true, h, t, f, p); answer },
                               { h, t, f, p -> asked += listOf(false, h, t, f, p); answer })

  /**
   * Resetting first makes every call open a new session, so the verifier runs again instead of a
   * cached connection being reused.
   */
  private fun connect(verifier: SshHostKeyVerifier): String {
    SshConnectionService.getInstance().reset()
    return server.builder { it.copy(hostKeyVerifier = verifier) }.run("echo connected").trim()
  }

  /**
   * Gives an empty list when known_hosts does not exist, so "nothing written" can be checked
   * whether or not a refused connection created the file.
   */
  private fun lines() = if (Files.exists(knownHosts)) Files.readAllLines(knownHosts).filter { it.isNotBlank() } else listOf()

  /**
   * A fresh 2048-bit RSA key under this server's host entry, so the stored key differs from the
   * one the server presents.
   */
  private val otherKeyLine: String
    get() = "[127.0.0.1]:${server.port} " +
            PublicKeyEntry.toString(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public)

  @AfterEach
  fun reset() {
    SshConnectionService.getInstance().reset()
    asked.clear()
  }

  @AfterAll
  fun stopServer() {
    server.close()
  }

  @Test
  fun `known key connects without asking`() {
    // Another host name paired with the server's key comes first, and the real entry follows it;
    // the connection still succeeds without any callback.
    Files.writeString(knownHosts, "other.example.org ${PublicKeyEntry.toString(server.hostKey)}\n${server.knownHostsLine}\n")
    assertEquals("connected", connect(verifier(YES)))
    assertEquals(listOf<Any>(), asked)
    assertEquals("connected", connect(PromiscuousSshHostKeyVerifier))
  }

  @Test
  fun `unknown key by strict host key checking`() {
    // YES refuses the unknown key without writing anything. NO then accepts it and stores the
    // plain line. ACCEPT_NEW with hashing writes an entry in the hashed |1| form, which YES
    // afterwards matches without a callback.
    assertThrows<SshException> { connect(verifier(YES)) }
    assertEquals(listOf<String>(), lines())

    assertEquals("connected", connect(verifier(NO)))
    assertEquals(listOf(server.knownHostsLine), lines().map { it.trim() })

    Files.delete(knownHosts)
    assertEquals("connected", connect(verifier(ACCEPT_NEW, hashed = true)))
    assertTrue(lines().single().startsWith("|1|"), lines().toString())
    assertEquals("connected", connect(verifier(YES)))
    assertEquals(listOf<Any>(), asked)
  }

  @Test
  fun `unknown key under ask goes to the callback`() {
    assertThrows<SshException> { connect(verifier(ASK, answer = false)) }
    // Destructuring into five values works because each record is a List, which provides
    // component1 through component5.
    val (changed, host, type, fingerprint, path) = asked.single()
    assertEquals(listOf(false, "[127.0.0.1]:${server.port}", "ssh-rsa", knownHosts.toString()), listOf(changed, host, type, path))
    assertTrue((fingerprint as String).startsWith("SHA256:"), fingerprint)
    assertEquals(listOf<String>(), lines())

    assertEquals("connected", connect(verifier(ASK, answer = true)))
    assertEquals(listOf(server.knownHostsLine), lines())
  }

  @Test
  fun `changed key is refused or asked about`() {
    val oldLine = otherKeyLine
    Files.writeString(knownHosts, oldLine + "\n")
    // YES and ACCEPT_NEW refuse a changed key without asking, so the single recorded call comes
    // from ASK, with the changed flag true.
    assertThrows<SshException> { connect(verifier(YES)) }
    assertThrows<SshException> { connect(verifier(ACCEPT_NEW)) }
    assertThrows<SshException> { connect(verifier(ASK, answer = false)) }
    assertEquals(listOf(true, "[127.0.0.1]:${server.port}", "ssh-rsa"), asked.single().take(3))
    assertEquals(listOf(oldLine), lines())

    // Accepting replaces the old entry instead of adding a second line.
    assertEquals("connected", connect(verifier(ASK, answer = true)))
    assertEquals(listOf(server.knownHostsLine), lines())
  }

  @Test
  fun `default callbacks show the message dialog`() {
    assumeFalse(GraphicsEnvironment.isHeadless())
    // The connection runs off the test thread because the dialog blocks it until answered; poll
    // then searches the showing dialogs for the option pane.
    val result = CompletableFuture.supplyAsync {
      connect(OpenSshLikeHostKeyVerifier(listOf(knownHosts.toFile()), ASK, false, allowDialogs = true))
    }
    val pane = poll("the host key dialog") { showingDialogs().firstNotNullOfOrNull { it.contentPane.tree().filterIsInstance<JOptionPane>().firstOrNull() } }
    // Setting the value to the first option on the event thread answers the dialog, and the test
    // expects that answer to accept and store the key.
    val message = edt { pane.message.also { pane.value = pane.options[0] } }
    assertEquals("connected", result.get(30, TimeUnit.SECONDS))
    assertTrue(message.toString().contains("[127.0.0.1]:${server.port}"), message.toString())
    assertEquals(listOf(server.knownHostsLine), lines())
  }
}
