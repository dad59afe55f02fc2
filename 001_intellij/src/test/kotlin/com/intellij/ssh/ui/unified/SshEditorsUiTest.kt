/*
 * Tests the SSH credentials editor and the connection-parameters form against a local test SSH
 * server. Each test builds its component on the dispatch thread through edt, sets fields, and
 * checks the reset, isModified and apply round trips along with the messages the test button
 * shows. All components hang off one disposable, which tearDown disposes on the dispatch thread
 * after clearing the overridden .ssh directory. messageShownBy starts a click asynchronously and
 * polls the open dialogs for the option pane it produces, so the test thread is never held up by
 * that dialog.
 */
package com.intellij.ssh.ui.unified

import com.intellij.openapi.util.Disposer
import com.intellij.remote.AuthType
import com.intellij.remote.SshConnectionConfigPatch
import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier
import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking
import com.intellij.remote.SshConnectionConfigPatch.ProxyParams
import com.intellij.remote.SshConnectionConfigPatch.ProxyParams.ProxyAuthData
import com.intellij.remote.SshConnectionConfigPatch.ProxyParams.ProxyAuthData.ProxyAuthType
import com.intellij.ssh.TestSshServer
import com.intellij.ssh.edt
import com.intellij.ssh.poll
import com.intellij.ssh.showingDialogs
import com.intellij.ssh.tree
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.overrideHomeSshDirectory
import com.intellij.util.net.HttpConfigurable
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import javax.swing.JComponent
import javax.swing.JOptionPane
import javax.swing.SwingUtilities

/** Runs under Xvfb: the editors are real Swing components, their messages real option panes. */
class SshEditorsUiTest {
  /**
   * Parent of every editor and form the tests create; tearDown disposes it together with them.
   */
  private val disposable = Disposer.newDisposable()

  @AfterEach
  fun tearDown() {
    // Passing null drops the .ssh directory override that the credentials test sets.
    overrideHomeSshDirectory(null)
    edt { Disposer.dispose(disposable) }
  }

  /** Starts [action] on the dispatch thread and returns the text of the message box it shows, closing it. */
  private fun messageShownBy(action: () -> Unit): String {
    // Posted rather than run through edt: if the click opens a modal dialog, a synchronous call
    // would wait for that dialog to close, and the test thread could never find and close it.
    SwingUtilities.invokeLater(action)
    // Retries until some showing dialog holds a JOptionPane anywhere in its content tree, and
    // yields that dialog together with the pane.
    val (dialog, pane) = poll("a message") {
      showingDialogs().firstNotNullOfOrNull { dialog -> dialog.contentPane.tree().filterIsInstance<JOptionPane>().firstOrNull()?.let { dialog to it } }
    }
    // Closing the dialog lets the posted action return, which frees the dispatch thread for the
    // next edt call.
    edt { dialog.dispose() }
    return pane.message.toString()
  }

  /**
   * Exposes the editor's protected fields to the test; it is an inner class so it can hand the
   * test's disposable to the superclass.
   */
  private inner class Editor : SshCredentialsEditorEx(disposable) {
    val keyField get() = myPrivateKeyFileField
    val passphraseField get() = myPassphraseField
    val hostField get() = myHostField
    val portField get() = myPortField
    val testButton get() = myTestButton
  }

  private fun credentials(port: Int, password: String? = "secret") =
    SshUiData(SshConfig.create(false, "127.0.0.1", port, "tester", AuthType.PASSWORD, null), SshConfig.AuthData.create(password, null, false, false))

  @Test
  fun `credentials editor resets, applies and tests the connection`(@TempDir dir: Path) {
    TestSshServer().start().use { server ->
      Files.writeString(Files.createDirectories(dir.resolve(".ssh")).resolve("known_hosts"), server.knownHostsLine + "\n")
      overrideHomeSshDirectory(dir.resolve(".ssh"))
      val editor = edt { Editor() }
      val data = credentials(server.port)
      edt { editor.resetEditorFrom(data) }
      assertFalse(edt { editor.isModified(data) })
      // Any field change away from the reset data makes isModified true.
      edt { editor.portField.text = "2022" }
      assertTrue(edt { editor.isModified(data) })
      // Port 1 and a null password differ from the editor's values, so the assertion shows that
      // both were overwritten, the port as the literal text 2022.
      val applied = credentials(1, null)
      edt { editor.applyEditorTo(applied) }
      assertEquals(listOf("127.0.0.1", "2022", "tester", "secret"), listOf(applied.host, applied.literalPort, applied.userName, applied.password))

      val encrypted = server.writeAuthorizedKey(dir.resolve("id_encrypted"), "phrase")
      val plain = server.writeAuthorizedKey(dir.resolve("id_plain"))
      // The passphrase field follows the chosen key: it is enabled for the key written with a
      // passphrase and disabled for the plain one.
      edt { editor.keyField.text = encrypted.toString() }
      assertTrue(edt { editor.passphraseField.isEnabled })
      edt { editor.keyField.text = plain.toString() }
      assertFalse(edt { editor.passphraseField.isEnabled })

      // Points back at the live server so the click can connect.
      edt { editor.portField.text = server.port.toString() }
      assertEquals("Successfully connected!", messageShownBy { editor.testButton.doClick() })
      // Session count after the successful test; it is the baseline for showing that the empty
      // host opens no session.
      val sessions = server.activeSessionCount

      edt { editor.hostField.text = "" }
      assertEquals("Invalid setting: host is empty", messageShownBy { editor.testButton.doClick() })
      assertEquals(sessions, server.activeSessionCount, "no connection attempted")

      // Binds an ephemeral port and closes it at once, which gives a port with no listener for the
      // failure case.
      val closedPort = ServerSocket(0).use { it.localPort }
      edt { editor.hostField.text = "127.0.0.1"; editor.portField.text = closedPort.toString() }
      assertTrue(messageShownBy { editor.testButton.doClick() }.startsWith("Cannot connect to remote host: "))
    }
  }

  /**
   * The test takes the grandparent's visibility as whether the component's section is expanded.
   */
  private fun expanded(component: JComponent) = component.parent.parent.isVisible

  @Test
  fun `connection parameters form`() {
    // The form starts collapsed; resetting from a patch with keep-alive and proxy values expands
    // both sections.
    val form = edt { SshConnectionConfigPatchForm(disposable) }
    assertFalse(expanded(form.keepAliveCheckbox))
    val patch = SshConnectionConfigPatch(
      HostKeyVerifier(true, StrictHostKeyChecking.YES), Duration.ofSeconds(30),
      ProxyParams("proxy.test", 8080, ProxyParams.Type.SOCKS, ProxyAuthData("user", "pw", ProxyAuthType.USER_AND_PASSWORD)))
    edt { form.reset(patch) }
    assertTrue(expanded(form.keepAliveCheckbox) && expanded(form.proxyHostNameTextField))
    assertEquals(listOf(true, "30", StrictHostKeyChecking.YES, true, "proxy.test", "8080", "user"), edt {
      listOf(form.keepAliveCheckbox.isSelected, form.keepAliveIntervalTextField.text, form.strictHostKeyCheckingComboBox.item,
             form.hashKnownHostsCheckbox.isSelected, form.proxyHostNameTextField.text, form.proxyPortNameTextField.text,
             form.proxyAuthUserNameTextField.text)
    })
    // applyAndGet rebuilds a patch equal to the one reset, and the form then reports no
    // modification.
    assertEquals(patch, edt { form.applyAndGet() })
    assertFalse(edt { form.isModified(patch) })

    // Both edits show up in the applied patch and in isModified.
    edt { form.strictHostKeyCheckingComboBox.item = StrictHostKeyChecking.NO; form.keepAliveIntervalTextField.text = "60" }
    val changed = edt { form.applyAndGet() }
    assertEquals(StrictHostKeyChecking.NO to Duration.ofSeconds(60), changed.hostKeyVerifier?.strictHostKeyChecking to changed.serverAliveInterval)
    assertTrue(edt { form.isModified(patch) })

    // Validators report through validationInfo; a disabled field is not checked.
    edt { form.keepAliveIntervalTextField.text = "-5" }
    assertEquals("Keep-alive interval should be a positive integer", form.validationInfo?.message)
    edt { form.keepAliveCheckbox.isSelected = false }
    assertNull(form.validationInfo)
    edt { form.proxyPortNameTextField.text = "0" }
    assertEquals("Port '0' is invalid", form.validationInfo?.message)
    // A blank host counts as empty, so a single space fails the check.
    edt { form.proxyPortNameTextField.text = "8080"; form.proxyHostNameTextField.text = " " }
    assertEquals("Proxy host is empty", form.validationInfo?.message)
    edt { form.proxyHostNameTextField.text = "proxy.test" }
    assertNull(form.validationInfo)

    // The IDE-wide checkbox shows the host's proxy and brings the manual one back when cleared.
    val ide = HttpConfigurable.getInstance()
    // HttpConfigurable is the IDE-wide instance, so the finally block switches its proxy off
    // again.
    try {
      ide.USE_HTTP_PROXY = true
      ide.PROXY_HOST = "ide.proxy"
      ide.PROXY_PORT = 3128
      // Checking the box fills the fields from the IDE proxy and disables the host field.
      edt { form.useIDEWideProxySettingsCheckbox.doClick() }
      assertEquals(listOf("ide.proxy", "3128", false), edt {
        listOf(form.proxyHostNameTextField.text, form.proxyPortNameTextField.text, form.proxyHostNameTextField.isEnabled)
      })
      assertEquals(ProxyParams.Type.IDE_WIDE_PROXY, edt { form.applyAndGet() }.proxyParams?.proxyType)
      // Unchecking the box restores the manual host, port and SOCKS type shown before.
      edt { form.useIDEWideProxySettingsCheckbox.doClick() }
      assertEquals(listOf("proxy.test", "8080", ProxyParams.Type.SOCKS), edt {
        listOf(form.proxyHostNameTextField.text, form.proxyPortNameTextField.text, form.proxyTypeComboBox.item)
      })
    }
    finally {
      ide.USE_HTTP_PROXY = false
    }
  }

  @Test
  fun `a second reset shows that patch's own proxy`() {
    val form = edt { SshConnectionConfigPatchForm(disposable) }
    val p1 = SshConnectionConfigPatch(proxyParams =
      ProxyParams("proxy.example", 3128, ProxyParams.Type.HTTP, ProxyAuthData("pu", "pp", ProxyAuthType.USER_AND_PASSWORD)))
    val noProxy = SshConnectionConfigPatch(serverAliveInterval = Duration.ofSeconds(45))
    // Resetting from a patch without a proxy must clear what the earlier reset showed: the fields
    // become empty, the type becomes NO_PROXY, and applying yields exactly noProxy.
    edt { form.reset(p1); form.reset(noProxy) }
    assertEquals(listOf("", "", "", ProxyParams.Type.NO_PROXY), edt {
      listOf(form.proxyHostNameTextField.text, form.proxyAuthUserNameTextField.text, String(form.proxyAuthPasswordField.password),
             form.proxyTypeComboBox.item)
    })
    assertEquals(noProxy, edt { form.applyAndGet() })

    // An IDE-wide reset followed by p1 leaves the checkbox cleared, and applying returns p1
    // unchanged.
    edt { form.reset(SshConnectionConfigPatch(proxyParams = ProxyParams(proxyType = ProxyParams.Type.IDE_WIDE_PROXY))) }
    edt { form.reset(p1) }
    assertFalse(edt { form.useIDEWideProxySettingsCheckbox.isSelected })
    assertEquals(p1, edt { form.applyAndGet() })
  }
}
