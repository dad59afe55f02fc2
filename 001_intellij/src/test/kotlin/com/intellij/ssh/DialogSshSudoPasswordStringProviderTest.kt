/*
 * Drives the sudo password dialog through its real Swing components. It checks three things: a
 * typed password lands in the password safe and is then returned without a dialog; reporting a
 * wrong password removes that entry; and the next dialog shows the retry message.
 */
package com.intellij.ssh

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.ide.passwordSafe.PasswordSafe
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPasswordField

/** Shows real dialogs: run under a display (xvfb-run). */
class DialogSshSudoPasswordStringProviderTest {
  /** Waits for the sudo dialog, lets [answer] fill it in on the event thread, and gives the provider's result. */
  private fun provideThroughDialog(provide: () -> String?, answer: (List<Component>) -> Unit): String? {
    // The provider blocks until its dialog is answered, so it runs off the test thread, which must
    // stay free to find and fill the dialog.
    val result = CompletableFuture.supplyAsync(provide)
    val dialog = poll("the sudo dialog") { showingDialogs().firstOrNull { it.title == "Sudo Password for ssh://u@h:2222" } }
    // Component state is read and changed on the event thread, and the provider's answer is
    // awaited for at most ten seconds.
    edt { answer(dialog.tree()) }
    return result.get(10, TimeUnit.SECONDS)
  }

  private fun List<Component>.button(text: String) = filterIsInstance<JButton>().single { it.text == text }

  @Test
  fun `the password comes from the safe, else from the dialog, and a wrong one is forgotten`() {
    val attributes = CredentialAttributes("IDEA sudo for ssh://u@h:2222")
    // Clearing the entry first means the first provide has to ask through the dialog.
    PasswordSafe.instance.set(attributes, null)
    val provider = DialogSshSudoPasswordStringProvider("ssh://u@h:2222")

    assertEquals("typed", provideThroughDialog({ provider.provide(false) }) { components ->
      assertFalse(components.filterIsInstance<JLabel>().any { it.text == "Sorry, try again." })
      val ok = components.button("OK")
      // OK stays disabled until the password field has text.
      assertFalse(ok.isEnabled)
      components.filterIsInstance<JPasswordField>().single().text = "typed"
      assertTrue(ok.isEnabled)
      components.filterIsInstance<JCheckBox>().single().isSelected = false
      ok.doClick()
    })
    assertEquals("typed", PasswordSafe.instance.get(attributes)?.password)
    // No dialog is expected here: the answer comes from the password safe.
    assertEquals("typed", provider.provide(false))

    provider.previousPasswordWasWrong()
    // Reporting a wrong password removes the stored entry, so the retry has to ask again.
    assertNull(PasswordSafe.instance.get(attributes))
    // A cancelled dialog yields null and leaves nothing stored.
    assertNull(provideThroughDialog({ provider.provide(true) }) { components ->
      assertTrue(components.filterIsInstance<JLabel>().any { it.text == "Sorry, try again." })
      components.button("Cancel").doClick()
    })
    assertNull(PasswordSafe.instance.get(attributes))
  }
}
