/*
 * Drives the real Swing login dialog and notification of PlatformSshPasswordProvider while
 * connections to two TestSshServer instances run on pool threads. Helpers poll for showing dialogs
 * by title, search a window's component tree, and act on the EDT through edt. underModalDialog
 * first shows a modal dialog, under which the login dialog appears at once; without it a
 * notification comes first. After each test, windows are disposed, pooled sessions are reset and
 * the application is disposed, because the ignore tests leave servers ignored until restart.
 * PER_CLASS keeps both servers for the whole class.
 */
package com.intellij.ssh.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.ssh.AuthFailSshTransportException
import com.intellij.ssh.SshConnectionService
import com.intellij.ssh.SshSession
import com.intellij.ssh.TestSshServer
import com.intellij.ssh.builder
import com.intellij.ssh.edt
import com.intellij.ssh.poll
import com.intellij.ssh.showingDialogs
import com.intellij.ssh.tree
import com.intellij.ssh.config.AuthMethod
import com.intellij.ssh.config.AuthMethods
import com.intellij.ssh.interaction.PlatformSshPasswordProvider
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Frame
import java.awt.Window
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPasswordField
import javax.swing.SwingUtilities

/** Drives the real password dialog and notification while connections to a test SSH server wait on them. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UISshPasswordPromptTest {
  private val server = TestSshServer().start()
  private val otherServer = TestSshServer().start()

  @TempDir
  lateinit var tempDir: Path

  @AfterEach
  fun tearDown() {
    edt { Window.getWindows().forEach { it.dispose() } }
    SshConnectionService.getInstance().reset()
    ApplicationManager.getApplication().dispose()
  }

  @AfterAll
  fun stopServers() {
    server.close()
    otherServer.close()
  }

  /**
   * Runs on a pool thread so the test thread stays free to answer the dialog. The provider's three
   * lambdas all return null, and the indicator, when one is given, is handed to the builder for
   * the cancellation test.
   */
  private fun connect(srv: TestSshServer = server, auth: AuthMethods = AuthMethod.Password.toAuthMethods(),
                      indicator: ProgressIndicator? = null): CompletableFuture<SshSession> = CompletableFuture.supplyAsync {
    val provider = PlatformSshPasswordProvider("127.0.0.1", srv.port, srv.user, { null }, { null }, { null }, true)
    srv.builder(provider, auth).withProgressIndicator(indicator).connect()
  }

  private fun shownDialogs(titlePrefix: String) = showingDialogs().filter { it.title.startsWith(titlePrefix) }

  private fun loginDialog(srv: TestSshServer = server): JDialog =
    poll("login dialog") { shownDialogs("SSH: ").singleOrNull { it.title == "SSH: ${srv.user}@127.0.0.1:${srv.port}" } }

  private fun notification(): JDialog = poll("notification") { shownDialogs("SSH connection to ").singleOrNull() }

  private fun awaitClosed(window: Window) {
    // takeIf turns false into null, which keeps poll waiting.
    poll("$window to close") { (!window.isShowing).takeIf { it } }
  }

  private inline fun <reified T : Component> Component.all(): List<T> = tree().filterIsInstance<T>()

  /**
   * Exactly one button with that text must exist, or single throws.
   */
  private fun Window.click(button: String) = edt { all<AbstractButton>().single { it.text == button }.doClick() }

  /**
   * The first label of the dialog holds the prompt text.
   */
  private fun JDialog.prompt(): String = edt { all<JLabel>().first().text }

  private fun JDialog.answer(text: String) {
    edt { all<JPasswordField>().single().text = text }
    click("OK")
  }

  /** Connections started from a modal dialog (as Test Connection in settings) get the login dialog at once. */
  private fun underModalDialog(block: () -> Unit) {
    // A modal dialog with no owner, standing in for a settings dialog. It is shown via invokeLater
    // because making a modal dialog visible blocks until it closes, and the poll waits until it
    // shows before running the block.
    val modal = JDialog(null as Frame?, "Settings", true)
    SwingUtilities.invokeLater { modal.setSize(300, 200); modal.isVisible = true }
    poll("modal dialog") { modal.isShowing.takeIf { it } }
    block()
  }

  /**
   * Expects the future to fail within 20 seconds and returns the cause. fail throws, so the try
   * never completes normally.
   */
  private fun authFailure(future: CompletableFuture<*>): Throwable =
    try {
      future.get(20, TimeUnit.SECONDS)
      fail("Connection succeeded")
    }
    catch (e: ExecutionException) {
      e.cause!!
    }

  @Test
  fun `a typed password authenticates and the dialog closes when authentication finishes`() = underModalDialog {
    val session = connect()
    val dialog = loginDialog()
    assertEquals("Password for ${server.user}@127.0.0.1:", dialog.prompt())
    dialog.answer(server.password)
    assertTrue(session.get(20, TimeUnit.SECONDS).isConnected)
    // The dialog is expected to close only after authentication finishes, not when OK is pressed.
    awaitClosed(dialog)
  }

  @Test
  fun `cancel fails the connection, a skipped request returns no password`() = underModalDialog {
    val cancelled = connect()
    val dialog = loginDialog()
    // Cancel is expected to fail the connection with AuthFailSshTransportException saying
    // "Cancelled by user".
    dialog.click("Cancel")
    val error = authFailure(cancelled)
    assertTrue(error is AuthFailSshTransportException && "Cancelled by user" in error.message!!, error.toString())
    awaitClosed(dialog)

    // Skipping the password leaves the connection to its next method, answered in the same dialog.
    val skipped = connect(auth = AuthMethod.Password + AuthMethod.KeyboardInteractive)
    val next = loginDialog()
    // An empty answer skips the password method; keyboard-interactive then asks "Password:" in the
    // same dialog.
    next.answer("")
    poll("keyboard-interactive prompt") { next.prompt().takeIf { it.startsWith("Password:") } }
    next.answer(server.password)
    assertTrue(skipped.get(20, TimeUnit.SECONDS).isConnected)
    awaitClosed(next)
  }

  @Test
  fun `requests for one server share a dialog, another server waits until the first is done`() = underModalDialog {
    // Uses two methods so that a wrong password leads to a second request for the same server.
    val first = connect(auth = AuthMethod.Password + AuthMethod.KeyboardInteractive)
    val dialog = loginDialog()
    val second = connect(otherServer)
    // Gives the second connection time to ask; only the first server's dialog may be showing
    // meanwhile.
    Thread.sleep(500)
    assertEquals(listOf(dialog), edt { shownDialogs("SSH: ") })

    dialog.answer("wrong")
    poll("second request in the same dialog") { dialog.prompt().takeIf { it.startsWith("Password:") } }
    assertSame(dialog, loginDialog())
    dialog.answer(server.password)
    assertTrue(first.get(20, TimeUnit.SECONDS).isConnected)
    awaitClosed(dialog)

    // The second server's dialog appears only after the first server's dialog is done.
    loginDialog(otherServer).answer(otherServer.password)
    assertTrue(second.get(20, TimeUnit.SECONDS).isConnected)
  }

  @Test
  fun `without a modal dialog a notification offers to enter the password or to ignore the server until restart`() {
    val session = connect()
    val balloon = notification()
    // The notification offers exactly these three buttons, in this order.
    assertEquals(listOf("Enter password", "Ignore until restart", "Manage SSH configurations"),
                 edt { balloon.all<AbstractButton>().map { it.text } })
    balloon.click("Enter password")
    awaitClosed(balloon)
    loginDialog().answer(server.password)
    assertTrue(session.get(20, TimeUnit.SECONDS).isConnected)

    val ignored = connect(otherServer)
    // Ignoring fails the waiting connection. A later connection to the same server fails with
    // "Still ignoring", and no dialog or notification appears.
    notification().click("Ignore until restart")
    assertTrue(authFailure(ignored) is AuthFailSshTransportException)
    val error = authFailure(connect(otherServer))
    assertTrue("Still ignoring" in error.message!!, error.toString())
    assertEquals(emptyList<JDialog>(), edt { shownDialogs("SSH") })
  }

  @Test
  fun `a key passphrase is asked in the same dialog`() = underModalDialog {
    // A passphrase-protected key with the agent set to NO, so the passphrase prompt comes from the
    // dialog.
    val key = server.writeAuthorizedKey(tempDir.resolve("id_rsa"), passphrase = "key secret")
    val byKey = connect(auth = AuthMethod.PublicKey(listOf(key), AuthMethod.PublicKey.Agent.NO).toAuthMethods())
    val keyDialog = loginDialog()
    assertEquals("Passphrase for $key:", keyDialog.prompt())
    keyDialog.answer("key secret")
    assertTrue(byKey.get(20, TimeUnit.SECONDS).isConnected)
    awaitClosed(keyDialog)
  }

  @Test
  fun `a rejected password, the dialog's ignore button and a cancelled progress fail the connection`() = underModalDialog {
    val rejected = connect()
    val dialog = loginDialog()
    dialog.answer("wrong")
    assertTrue(authFailure(rejected) is AuthFailSshTransportException)
    awaitClosed(dialog)

    val ignored = connect()
    val ignoring = loginDialog()
    ignoring.click("Ignore until restart")
    assertTrue(authFailure(ignored) is AuthFailSshTransportException)
    awaitClosed(ignoring)
    assertTrue("Still ignoring" in authFailure(connect()).message!!)

    // Cancelling the indicator while the dialog waits is expected to fail the connection with a
    // ProcessCanceledException somewhere in the cause chain.
    val indicator = EmptyProgressIndicator()
    val cancelled = connect(otherServer, indicator = indicator)
    loginDialog(otherServer)
    indicator.cancel()
    val error = authFailure(cancelled)
    assertTrue(generateSequence(error) { it.cause }.any { it is ProcessCanceledException }, error.toString())
  }
}
