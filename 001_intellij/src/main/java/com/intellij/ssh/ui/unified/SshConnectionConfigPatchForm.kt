/*
 * Builds a settings panel that edits an SshConnectionConfigPatch: keep-alive, host key checking
 * and proxy settings. reset deep-copies a patch and initForm pushes its values into the controls.
 * applyAndGet runs applyForm to write the control values back into that held patch and returns it.
 * proxyParamsCopy snapshots the user's own proxy, so that switching the IDE-wide proxy checkbox
 * off can restore it. While that checkbox is selected, a one-second Alarm loop refills the proxy
 * fields from HttpConfigurable.
 */
package com.intellij.ssh.ui.unified

import com.intellij.openapi.Disposable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.ex.WindowManagerEx
import com.intellij.remote.SshConnectionConfigPatch
import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier
import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking
import com.intellij.remote.SshConnectionConfigPatch.ProxyParams
import com.intellij.remote.SshConnectionConfigPatch.ProxyParams.ProxyAuthData
import com.intellij.remote.SshConnectionConfigPatch.ProxyParams.ProxyAuthData.ProxyAuthType
import com.intellij.remote.SshConnectionConfigPatch.ProxyParams.Type
import com.intellij.ssh.SshBundle
import com.intellij.ssh.ui.SshConnectionConfigFormExtension
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.CollapsibleRow
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.Alarm
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.net.HttpConfigurable
import com.intellij.util.net.HttpProxyConfigurable
import java.time.Duration
import java.util.Optional

/**
 * IDE_WIDE_PROXY and null both render as empty text.
 */
internal val proxyTypeComboBoxRenderer = SimpleListCellRenderer.create<ProxyParams.Type> { label, value, _ ->
  label.text = when (value) {
    ProxyParams.Type.IDE_WIDE_PROXY, null -> ""
    ProxyParams.Type.NO_PROXY -> SshBundle.message("ssh.editor.connection.parameters.proxy.type.no.proxy")
    ProxyParams.Type.HTTP -> SshBundle.message("ssh.editor.connection.parameters.proxy.type.http")
    ProxyParams.Type.SOCKS -> SshBundle.message("ssh.editor.connection.parameters.proxy.type.socks")
  }
}

internal val proxyAuthTypeComboBoxRenderer = SimpleListCellRenderer.create<ProxyAuthType> { label, value, _ ->
  label.text = when (value) {
    null -> ""
    ProxyAuthType.NO_AUTHORIZATION -> SshBundle.message("ssh.editor.connection.parameters.proxy.auth.type.no.authentication")
    ProxyAuthType.USER_AND_PASSWORD -> SshBundle.message("ssh.editor.connection.parameters.proxy.auth.type.user.and.password")
  }
}

/**
 * Sets both the label text and its tooltip. A null item gives empty strings for each.
 */
internal val strictHostKeyCheckingListRenderer = SimpleListCellRenderer.create<StrictHostKeyChecking> { label, value, _ ->
  val (text, tooltip) = when (value) {
    StrictHostKeyChecking.YES -> SshBundle.message("ssh.editor.connection.parameters.strict.host.key.checking.yes") to
      SshBundle.message("ssh.editor.connection.parameters.strict.host.key.checking.yes.tooltip")
    StrictHostKeyChecking.ACCEPT_NEW -> SshBundle.message("ssh.editor.connection.parameters.strict.host.key.checking.accept-new") to
      SshBundle.message("ssh.editor.connection.parameters.strict.host.key.checking.accept-new.tooltip")
    StrictHostKeyChecking.NO -> SshBundle.message("ssh.editor.connection.parameters.strict.host.key.checking.no") to
      SshBundle.message("ssh.editor.connection.parameters.strict.host.key.checking.no.tooltip")
    StrictHostKeyChecking.ASK -> SshBundle.message("ssh.editor.connection.parameters.strict.host.key.checking.ask") to
      SshBundle.message("ssh.editor.connection.parameters.strict.host.key.checking.ask.tooltip")
    null -> "" to ""
  }
  label.text = text
  label.toolTipText = tooltip
}

@Suppress("UNUSED_PARAMETER", "DialogTitleCapitalization")
class SshConnectionConfigPatchForm(parentDisposable: Disposable) {
  /**
   * The patch being edited. applyForm mutates it in place and applyAndGet returns this same
   * object; only reset replaces it.
   */
  private var connectionConfigPatch: SshConnectionConfigPatch = SshConnectionConfigPatch()
  internal lateinit var keepAliveCheckbox: JBCheckBox
  internal lateinit var keepAliveIntervalTextField: JBTextField
  internal lateinit var strictHostKeyCheckingCheckbox: JBCheckBox
  internal lateinit var strictHostKeyCheckingComboBox: ComboBox<HostKeyVerifier.StrictHostKeyChecking>
  internal lateinit var hashKnownHostsCheckbox: JBCheckBox
  internal lateinit var proxyHostNameTextField: JBTextField
  internal lateinit var proxyPortNameTextField: JBTextField
  internal lateinit var proxyAuthTypeComboBox: ComboBox<ProxyAuthData.ProxyAuthType>
  internal lateinit var proxyAuthUserNameTextField: JBTextField
  internal val proxyAuthPasswordField = JBPasswordField()
  internal lateinit var useIDEWideProxySettingsCheckbox: JBCheckBox
  internal lateinit var proxyTypeComboBox: ComboBox<ProxyParams.Type>
  /**
   * Snapshot of the user's own proxy settings. It is null when the patch has no proxy or uses the
   * IDE-wide proxy. restoreProxyParams writes it back into the patch.
   */
  private var proxyParamsCopy: ProxyParams? = null

  private lateinit var connectionParametersPanel: CollapsibleRow
  private lateinit var proxyPanel: CollapsibleRow

  /**
   * Kotlin runs property initializers in declaration order, so this panel is built before the init
   * block reads the lateinit controls. Those controls must therefore be assigned while the panel
   * is being built.
   */
  val panel: DialogPanel = panel {

    for (extension in SshConnectionConfigFormExtension.EP_SETTINGS.extensionList) {
      row { panelExtensionRow(extension) }
    }

    connectionParametersPanel = collapsibleGroup(SshBundle.message("ssh.editor.connection.parameters.title")) {
      panelConnectionParametersGroup(this@SshConnectionConfigPatchForm)
    }

    proxyPanel = collapsibleGroup(SshBundle.message("ssh.editor.connection.parameters.proxy.section.title")) {
      panelProxyGroup(this@SshConnectionConfigPatchForm)
    }.apply { visible(Registry.`is`("ssh.over.proxy")) }
  }

  /**
   * Holds the first failure reported by the panel's validators, or null. It is set from the
   * callback registered in init.
   */
  var validationInfo: ValidationInfo? = null
    private set

  fun applyAndGet(): SshConnectionConfigPatch {
    applyForm()
    return connectionConfigPatch
  }

  /**
   * The deep copy keeps edits away from the caller's object. The parameters group expands when the
   * patch differs from a default one. The proxy group expands when a proxy other than NO_PROXY is
   * set. A null value gives a default patch and leaves expansion unchanged.
   */
  fun reset(value: SshConnectionConfigPatch?) {
    if (value != null) {
      connectionConfigPatch = value.deepCopy()
      if (connectionConfigPatch != SshConnectionConfigPatch()) {
        connectionParametersPanel.expanded = true
      }
      connectionConfigPatch.proxyParams?.apply {
        proxyPanel.expanded = proxyType != Type.NO_PROXY
      }
    }
    else {
      connectionConfigPatch = SshConnectionConfigPatch()
    }
    initForm()
  }

  fun isModified(connectionConfigPatch: SshConnectionConfigPatch?): Boolean {
    // A null argument counts as a default patch. This call also refreshes the held patch from the
    // controls as a side effect.
    return (connectionConfigPatch ?: SshConnectionConfigPatch()) != applyAndGet()
  }

  private fun initForm() {
    keepAliveCheckbox.isSelected = connectionConfigPatch.serverAliveInterval != null
    // The interval is shown in whole seconds, so 60 seconds shows "60". With no interval, the
    // checkbox is cleared and "300" is offered.
    keepAliveIntervalTextField.text = connectionConfigPatch.serverAliveInterval?.toSeconds()?.toString() ?: "300"

    strictHostKeyCheckingCheckbox.isSelected = connectionConfigPatch.hostKeyVerifier != null
    // initForm first runs from init before the change listener is attached, so the combo's
    // enablement is synced explicitly here.
    strictHostKeyCheckingCheckboxChanged()
    // With no verifier, the combo defaults to ASK.
    strictHostKeyCheckingComboBox.selectedItem =
      connectionConfigPatch.hostKeyVerifier?.strictHostKeyChecking ?: StrictHostKeyChecking.ASK

    // Setting the checkbox this way does not fire its action listener. The periodic refresh
    // fills the fields of an IDE-wide proxy instead.
    val proxyParams = connectionConfigPatch.proxyParams
    useIDEWideProxySettingsCheckbox.isSelected = proxyParams?.proxyType == Type.IDE_WIDE_PROXY
    // Clears the previous patch's proxy from the controls, then loads this patch's own proxy.
    proxyParamsCopy = proxyParams?.takeIf { !useIDEWideProxySettingsCheckbox.isSelected }?.copy()
    restoreProxyParams()
    // restoreProxyParams set the patch's proxy to the snapshot, which is null for an IDE-wide
    // proxy. This puts the IDE_WIDE_PROXY marker back.
    connectionConfigPatch.proxyParams = proxyParams
    // Recomputes field enablement directly, since setting combo items here happens before the
    // listeners exist on the first call.
    proxyTypeComboBoxChanged()
    proxyAuthTypeComboBoxChanged()
    // A null hashKnownHosts shows as unchecked.
    hashKnownHostsCheckbox.isSelected = connectionConfigPatch.hostKeyVerifier?.hashKnownHosts ?: false
  }

  private fun applyForm() {
    val keepAliveText = keepAliveIntervalTextField.text.trim()
    // The interval is kept only when the box is checked and the text is all digits. For example, "
    // 60 " becomes 60 seconds, while "" or "1m" drops the interval to null.
    val isKeepAlive = keepAliveCheckbox.isSelected && keepAliveText.isNotEmpty() && keepAliveText.all { it.isDigit() }
    connectionConfigPatch.serverAliveInterval = if (isKeepAlive) Duration.ofSeconds(keepAliveText.toLong()) else null

    val checking = if (strictHostKeyCheckingCheckbox.isSelected) strictHostKeyCheckingComboBox.selectedItem
                        as StrictHostKeyChecking
    else
      null
    // This value is either true or null, never false.
    val hashKnownHosts = if (hashKnownHostsCheckbox.isSelected) true else null
    // With both values null, the verifier is removed. Otherwise the existing verifier is updated
    // in place or a new one is made. A field whose form value is null keeps that verifier's
    // current value.
    connectionConfigPatch.hostKeyVerifier = if (checking != null || hashKnownHosts != null) {
      connectionConfigPatch.hostKeyVerifier?.also {
        it.strictHostKeyChecking = checking ?: it.strictHostKeyChecking
        it.hashKnownHosts = hashKnownHosts ?: it.hashKnownHosts
      } ?: HostKeyVerifier().also {
        it.strictHostKeyChecking = checking ?: it.strictHostKeyChecking
        it.hashKnownHosts = hashKnownHosts ?: it.hashKnownHosts
      }
    }
    else null

    val portText = proxyPortNameTextField.text.trim()
    // For example, "8080" becomes 8080, while "80a" or "" gives null.
    val isPortNumber = portText.isNotBlank() && portText.all { it.isDigit() }
    val proxyPort = if (isPortNumber) portText.toInt() else null
    val host = proxyHostNameTextField.text.trim()
    val proxyHost = if (host.isNotBlank()) host else null
    val username = proxyAuthUserNameTextField.text
    val password = proxyAuthPasswordField.password
    // Auth data is built only when both the username and the password are non-blank. Otherwise it
    // is null, whatever auth type is chosen.
    val proxyAuthData = if (username.isNotBlank() && String(password).isNotBlank())
      ProxyAuthData(username, String(password), proxyAuthTypeComboBox.item) else null

    if (!useIDEWideProxySettingsCheckbox.isSelected) {
      // The user's own proxy is stored only when both host and port parsed. Otherwise the patch
      // has no proxy.
      connectionConfigPatch.proxyParams = if (proxyHost != null && proxyPort != null) {
        (connectionConfigPatch.proxyParams ?: ProxyParams()).also {
          it.proxyHost = proxyHost
          it.proxyPort = proxyPort
          it.proxyType = proxyTypeComboBox.item
          it.authData = proxyAuthData
        }
      }
      else null
      // Refreshing the snapshot makes a later switch off the IDE-wide proxy restore the last
      // applied values.
      proxyParamsCopy = connectionConfigPatch.proxyParams?.copy()
    }
    else {
      // Only the IDE_WIDE_PROXY marker is stored. The global host and port shown in the fields are
      // not saved into the patch.
      connectionConfigPatch.proxyParams = ProxyParams().apply { proxyType = Type.IDE_WIDE_PROXY }
    }
  }

  private fun initProxyConfigForm() {
    connectionConfigPatch.proxyParams?.apply {
      // Fills the proxy controls from the patch's proxy and refreshes the snapshot. If the patch
      // has no proxy, the controls are left as they are.
      proxyParamsCopy = copy()
      proxyHostNameTextField.text = proxyHost
      proxyTypeComboBox.item = proxyType
      val port = proxyPort.toString()
      // A port of -1 is shown as an empty field.
      proxyPortNameTextField.text = if (port != "-1") port else ""
      authData?.apply {
        proxyAuthTypeComboBox.item = authType
        // Credentials are filled only when both the username and the password are non-empty.
        if (username.isNotEmpty() && password.isNotEmpty()) {
          proxyAuthUserNameTextField.text = username
          proxyAuthPasswordField.text = password
        }
      }
    }
    proxyTypeComboBoxChanged()
  }

  private fun strictHostKeyCheckingCheckboxChanged() {
    strictHostKeyCheckingComboBox.isEnabled = strictHostKeyCheckingCheckbox.isSelected
  }

  private fun proxyAuthTypeComboBoxChanged() {
    if (!useIDEWideProxySettingsCheckbox.isSelected) {
      // Credentials are editable only when an auth type other than NO_AUTHORIZATION is chosen and
      // the proxy type is not NO_PROXY. Nothing changes while the IDE-wide proxy is selected,
      // because renderIDEWideProxySettings has disabled every control.
      proxyAuthUserNameTextField.isEnabled = proxyAuthTypeComboBox.item !=
                                             ProxyAuthType.NO_AUTHORIZATION && proxyTypeComboBox.item != Type.NO_PROXY

      proxyAuthPasswordField.isEnabled = proxyAuthTypeComboBox.item !=
                                         ProxyAuthType.NO_AUTHORIZATION && proxyTypeComboBox.item != Type.NO_PROXY
    }
  }

  private fun proxyTypeComboBoxChanged() {
    if (!useIDEWideProxySettingsCheckbox.isSelected) {
      listOf(proxyHostNameTextField, proxyPortNameTextField, proxyAuthTypeComboBox).forEach {
        // Host, port and auth type are disabled for NO_PROXY.
        it.isEnabled = proxyTypeComboBox.item != Type.NO_PROXY
      }
    }
    proxyAuthTypeComboBoxChanged()
  }

  private fun useIDEWideCheckboxChanged() {
    if (useIDEWideProxySettingsCheckbox.isSelected) {
      renderIDEWideProxySettings()
    }
    else {
      restoreProxyParams()
    }
  }

  /**
   * Puts the snapshot back into the patch and re-enables the type combo that
   * renderIDEWideProxySettings disabled. It then blanks every field before initProxyConfigForm
   * refills them. The blanking step matters: values the snapshot lacks, such as credentials, would
   * otherwise keep text left from the previous proxy.
   */
  private fun restoreProxyParams() {
    connectionConfigPatch.proxyParams = proxyParamsCopy
    proxyTypeComboBox.isEnabled = true
    proxyTypeComboBox.item = Type.NO_PROXY
    proxyAuthTypeComboBox.item = ProxyAuthType.NO_AUTHORIZATION
    listOf(proxyHostNameTextField, proxyPortNameTextField, proxyAuthUserNameTextField, proxyAuthPasswordField).forEach {
      it.text = ""
    }
    initProxyConfigForm()
  }

  /**
   * Shows the IDE-wide proxy as read-only, with all proxy controls disabled. Values are filled
   * only when USE_HTTP_PROXY is set, and PROXY_TYPE_IS_SOCKS picks SOCKS over HTTP.
   */
  private fun renderIDEWideProxySettings() {
    val ideWideSettings = HttpConfigurable.getInstance()
    listOf(proxyTypeComboBox, proxyHostNameTextField, proxyPortNameTextField, proxyAuthTypeComboBox, proxyAuthUserNameTextField,
           proxyAuthPasswordField).forEach {
      it.isEnabled = false
    }
    if (ideWideSettings.USE_HTTP_PROXY) {
      if (ideWideSettings.PROXY_TYPE_IS_SOCKS) {
        proxyTypeComboBox.item = Type.SOCKS
      }
      else {
        proxyTypeComboBox.item = Type.HTTP
      }
      proxyHostNameTextField.text = ideWideSettings.PROXY_HOST
      proxyPortNameTextField.text = ideWideSettings.PROXY_PORT.toString()
      if (ideWideSettings.PROXY_AUTHENTICATION) {
        proxyAuthTypeComboBox.item = ProxyAuthType.USER_AND_PASSWORD
        proxyAuthUserNameTextField.text = ideWideSettings.proxyLogin
        proxyAuthPasswordField.text = ideWideSettings.plainProxyPassword
      }
    }
  }

  /**
   * initForm runs before the listeners are attached, so filling the controls does not trigger
   * them.
   */
  init {
    initForm()
    strictHostKeyCheckingCheckbox.addChangeListener { strictHostKeyCheckingCheckboxChanged() }
    strictHostKeyCheckingComboBox.renderer = strictHostKeyCheckingListRenderer
    proxyTypeComboBox.renderer = proxyTypeComboBoxRenderer
    proxyAuthTypeComboBox.renderer = proxyAuthTypeComboBoxRenderer
    proxyTypeComboBox.addActionListener { proxyTypeComboBoxChanged() }
    proxyAuthTypeComboBox.addActionListener { proxyAuthTypeComboBoxChanged() }
    // The validators are bound to parentDisposable.
    panel.registerValidators(parentDisposable) { validationInfo = it.values.firstOrNull() }
    useIDEWideProxySettingsCheckbox.addActionListener { useIDEWideCheckboxChanged() }
    // Starts the refresh loop on the Swing thread. The Alarm is bound to parentDisposable.
    Alarm(Alarm.ThreadToUse.SWING_THREAD, parentDisposable).recursiveRequest(this)
  }

  /**
   * Opens the IDE proxy settings dialog for a project. It uses the focused IDE frame's project,
   * falling back to the first open project that is not disposed, or else the default project.
   */
  internal fun globalProxyHintListener() {
    val projectContext = ProjectManager.getInstance().openProjects.let { openProjects ->
      WindowManagerEx.getInstanceEx().mostRecentFocusedWindow.let {
        // If the focused frame has no project, projectContext is null and no dialog opens.
        if (it is IdeFrame) return@let it.project

        // Without a focused project frame, fall back to an open project or the default one
        Optional.ofNullable(ContainerUtil.find(openProjects) { project -> !project.isDisposed })
          .orElse(ProjectManager.getInstance().defaultProject)
      }
    }
    projectContext?.let {
      ShowSettingsUtil.getInstance().showSettingsDialog(it, HttpProxyConfigurable::class.java)
    }
  }

  internal fun validateKeepAliveInterval(textField: JBTextField): ValidationInfo? {
    val text = textField.text.trim()
    // Validation is skipped while the interval field is disabled. Otherwise the text must parse as
    // a long greater than 0. For example, "0" fails, and "abc" maps to -1 and fails.
    return if (!keepAliveIntervalTextField.isEnabled) {
      null
    }
    else if ((text.toLongOrNull() ?: -1L) <= 0L) {
      ValidationInfo(SshBundle.message("ssh.editor.connection.parameters.keep.alive.should.be.positive.integer"), textField)
    }
    else {
      null
    }
  }

  internal fun validateProxyPort(textField: JBTextField): ValidationInfo? {
    val text = textField.text.trim()
    // The text must parse as a long greater than 0. For example, "" and "-5" both fail.
    return if ((text.toLongOrNull() ?: -1L) <= 0L) {
      ValidationInfo(SshBundle.message("credentials.port.is.invalid", text), textField)
    }
    else {
      null
    }
  }

  internal fun validateProxyHost(textField: JBTextField): ValidationInfo? {
    val text = textField.text.trim()
    // The host must contain non-blank text.
    return if (text.isBlank()) {
      ValidationInfo(SshBundle.message("ssh.editor.connection.parameters.proxy.host.validation.info"), textField)
    }
    else {
      null
    }
  }

  /**
   * Refreshes the IDE-wide proxy fields whenever that checkbox is selected, then schedules itself
   * again in 1000 ms. Global proxy changes therefore appear within about a second. The loop keeps
   * running even while the checkbox is cleared.
   */
  private fun Alarm.recursiveRequest(patchForm: SshConnectionConfigPatchForm) {
    if (patchForm.useIDEWideProxySettingsCheckbox.isSelected) {
      patchForm.renderIDEWideProxySettings()
    }
    addRequest({ this.recursiveRequest(patchForm) }, 1000)
  }
}
