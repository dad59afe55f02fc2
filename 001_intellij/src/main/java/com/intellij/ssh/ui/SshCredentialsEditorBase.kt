package com.intellij.ssh.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.remote.AuthType
import com.intellij.remote.MutableRemoteCredentials
import com.intellij.ssh.SshBackendLibrary
import com.intellij.ssh.SshBundle
import com.intellij.ssh.isPassphraseMayBeRequired
import com.intellij.ui.EnumComboBoxModel
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import javax.swing.JButton
import javax.swing.JComponent

/**
 * The fields of SSH credentials: host, port, user, authentication type, and the password or the
 * key file with its passphrase. The rows of the chosen authentication type show; the passphrase
 * is enabled only for a key file that needs one.
 */
@Suppress("UNUSED_PARAMETER")
abstract class SshCredentialsEditorBase<T : MutableRemoteCredentials>(
  showTestButton: Boolean,
  private val showOpenSshConfigOption: Boolean,
  parentDisposable: Disposable,
) {
  @JvmField protected val myHostField = JBTextField()
  @JvmField protected val myPortField = JBTextField()
  @JvmField protected val myUsernameField = JBTextField()
  @JvmField protected val myAuthTypeCombo = ComboBox(EnumComboBoxModel(AuthType::class.java))
  private val myPasswordField = JBPasswordField()
  private val myStorePasswordCheckbox = JBCheckBox(SshBundle.message("ssh.editor.save.password"))
  @JvmField protected val myPrivateKeyFileField = TextFieldWithBrowseButton()
  @JvmField protected val myPassphraseField = JBPasswordField()
  private val myStorePassphraseCheckbox = JBCheckBox(SshBundle.message("ssh.editor.save.passphrase"))
  private val myOpenSshConfigCheckbox = JBCheckBox(SshBundle.message("ssh.editor.parse.openssh.config"))
  @JvmField protected val myTestButton = JButton(SshBundle.message("ssh.editor.test.connection"))

  private lateinit var passwordRow: Row
  private lateinit var keyRows: List<Row>

  /**
   * Building the panel also assigns passwordRow and keyRows, so this initializer must stay above
   * the init block that reads them.
   */
  private val panel = panel {
    row(SshBundle.message("ssh.editor.host")) {
      cell(myHostField).columns(20)
      label(SshBundle.message("ssh.editor.port"))
      cell(myPortField).columns(5)
    }
    row(SshBundle.message("ssh.editor.username")) { cell(myUsernameField).columns(20) }
    row(SshBundle.message("ssh.editor.auth.type")) { cell(myAuthTypeCombo) }
    passwordRow = row(SshBundle.message("ssh.editor.password")) {
      cell(myPasswordField).columns(20)
      cell(myStorePasswordCheckbox)
    }
    keyRows = listOf(
      row(SshBundle.message("ssh.editor.private.key.file")) { cell(myPrivateKeyFileField) },
      row(SshBundle.message("ssh.editor.passphrase")) {
        cell(myPassphraseField).columns(20)
        cell(myStorePassphraseCheckbox)
      })
    // When the option is hidden, applyEditorTo and isModified also ignore the checkbox, so the
    // stored flag is kept unchanged.
    row { cell(myOpenSshConfigCheckbox) }.visible(showOpenSshConfigOption)
    // Only visibility depends on showTestButton; the button always exists, so subclasses can wire
    // it either way.
    row { cell(myTestButton) }.visible(showTestButton)
  }

  init {
    myAuthTypeCombo.renderer = SimpleListCellRenderer.create { label, value: AuthType?, _ ->
      label.text = when (value) {
        AuthType.PASSWORD -> SshBundle.message("ssh.editor.auth.type.password")
        AuthType.KEY_PAIR -> SshBundle.message("ssh.editor.auth.type.key.pair")
        AuthType.OPEN_SSH -> SshBundle.message("ssh.editor.auth.type.openssh")
        // Shown while the combo box has no selection.
        null -> ""
      }
    }
    myAuthTypeCombo.addActionListener { updateAuthTypeRows() }
    // The action listener fires only on later changes, so the rows for the initial item are set
    // here.
    updateAuthTypeRows()
    // The enabled state is computed once here; callers must re-run it when the key file path
    // changes.
    updateNeedsPassphrase()
  }

  fun getComponent(): JComponent = panel

  private fun updateAuthTypeRows() {
    // For OPEN_SSH, neither the password row nor the key rows show.
    passwordRow.visible(myAuthTypeCombo.item == AuthType.PASSWORD)
    keyRows.forEach { it.visible(myAuthTypeCombo.item == AuthType.KEY_PAIR) }
  }

  /** Enables the passphrase only when the key file is encrypted. */
  protected fun updateNeedsPassphrase() {
    // The path is trimmed first; a blank path never requires a passphrase.
    val needsPassphrase = isPassphraseMayBeRequired(myPrivateKeyFileField.text.trim(), SshBackendLibrary.get())
    myPassphraseField.isEnabled = needsPassphrase
    myStorePassphraseCheckbox.isEnabled = needsPassphrase
  }

  open fun resetEditorFrom(credentials: T) {
    myHostField.text = credentials.host
    // A literal port is shown exactly as it was typed; otherwise the number is shown, e.g. null
    // and 22 give "22".
    myPortField.text = credentials.literalPort ?: credentials.port.toString()
    // Null values are shown as "", and isModified compares them the same way, so a reset editor
    // never reads as modified.
    myUsernameField.text = credentials.userName ?: ""
    myAuthTypeCombo.item = credentials.authType
    myPasswordField.text = credentials.password ?: ""
    myStorePasswordCheckbox.isSelected = credentials.isStorePassword
    myPrivateKeyFileField.text = credentials.privateKeyFile
    myPassphraseField.text = credentials.passphrase ?: ""
    myStorePassphraseCheckbox.isSelected = credentials.isStorePassphrase
    myOpenSshConfigCheckbox.isSelected = credentials.isOpenSshConfigUsageForced
  }

  fun applyEditorTo(credentials: T) {
    // Every trim done here is mirrored in isModified; change both together or an untouched form
    // will look modified.
    credentials.setHost(myHostField.text.trim())
    credentials.setLiteralPort(myPortField.text.trim())
    credentials.setUserName(myUsernameField.text.trim())
    credentials.setAuthType(myAuthTypeCombo.item)
    // An empty field stores "" rather than null, whichever authentication type is chosen.
    credentials.setPassword(String(myPasswordField.password))
    credentials.setStorePassword(myStorePasswordCheckbox.isSelected)
    credentials.setPrivateKeyFile(myPrivateKeyFileField.text.trim())
    credentials.setPassphrase(String(myPassphraseField.password))
    credentials.setStorePassphrase(myStorePassphraseCheckbox.isSelected)
    if (showOpenSshConfigOption) credentials.setOpenSshConfigUsageForced(myOpenSshConfigCheckbox.isSelected)
  }

  /**
   * Must compare exactly the values that applyEditorTo writes, normalised the same way, including
   * the hidden password and passphrase.
   */
  open fun isModified(credentials: T): Boolean =
    myHostField.text.trim() != credentials.host ||
    myPortField.text.trim() != (credentials.literalPort ?: credentials.port.toString()) ||
    myUsernameField.text.trim() != (credentials.userName ?: "") ||
    myAuthTypeCombo.item != credentials.authType ||
    String(myPasswordField.password) != (credentials.password ?: "") ||
    myStorePasswordCheckbox.isSelected != credentials.isStorePassword ||
    myPrivateKeyFileField.text.trim() != credentials.privateKeyFile ||
    String(myPassphraseField.password) != (credentials.passphrase ?: "") ||
    myStorePassphraseCheckbox.isSelected != credentials.isStorePassphrase ||
    showOpenSshConfigOption && myOpenSshConfigCheckbox.isSelected != credentials.isOpenSshConfigUsageForced
}
