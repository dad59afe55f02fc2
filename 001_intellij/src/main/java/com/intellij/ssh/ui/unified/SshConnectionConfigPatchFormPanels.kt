/*
 * Builds groups of rows in an IntelliJ UI DSL panel for the SSH configuration form and stores each
 * Swing component it creates in a mutable field of the form, so the form can read and fill them
 * later. The fields are assigned while the row builders run. Any code that wires listeners or sets
 * a starting state across components must therefore follow the row that creates them. Input checks
 * are delegated to the form's validate methods through validationOnInput.
 */
package com.intellij.ssh.ui.unified

import com.intellij.openapi.diagnostic.logger
import com.intellij.remote.SshConnectionConfigPatch.ProxyParams.ProxyAuthData.ProxyAuthType
import com.intellij.remote.SshConnectionConfigPatch.ProxyParams.Type
import com.intellij.ssh.SshBundle
import com.intellij.ssh.ui.SshConnectionConfigFormExtension
import com.intellij.ui.EnumComboBoxModel
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row

internal val LOG = logger<SshConnectionConfigPatchForm>()

internal fun Row.panelExtensionRow(extension: SshConnectionConfigFormExtension) {
  cell(extension.createComponent())
}

/** Keep-alive, strict host key checking and hashing of known hosts. */
internal fun Panel.panelConnectionParametersGroup(form: SshConnectionConfigPatchForm) {
  row {
    form.keepAliveCheckbox = checkBox(SshBundle.message("ssh.editor.connection.parameters.keep.alive")).component
    form.keepAliveIntervalTextField = textField().columns(6)
      .validationOnInput { form.validateKeepAliveInterval(it) }.component
    label(SshBundle.message("ssh.editor.connection.parameters.keep.alive.seconds"))
  }
  // Keeps the interval field editable only while keep-alive is checked; this works only because
  // the row above has already assigned both fields.
  form.keepAliveCheckbox.addItemListener { form.keepAliveIntervalTextField.isEnabled = form.keepAliveCheckbox.isSelected }
  // The listener reacts only to later changes of the checkbox, so the interval field's starting
  // state is set here to match an unchecked box.
  form.keepAliveIntervalTextField.isEnabled = false
  row(init = SshConnectionConfigPatchFormStrictHostKeyCheckingRowClosure(form))
  row {
    form.hashKnownHostsCheckbox = checkBox(SshBundle.message("ssh.editor.connection.parameters.hash.known.hosts")).component
  }
}

/** The proxy: IDE-wide settings or a manual one, with its type, address and authentication. */
internal fun Panel.panelProxyGroup(form: SshConnectionConfigPatchForm) {
  row {
    form.useIDEWideProxySettingsCheckbox = checkBox(SshBundle.message("ssh.editor.connection.parameters.proxy.use.ide.wide")).component
    link(SshBundle.message("ssh.editor.connection.parameters.proxy.ide.wide.hint")) { form.globalProxyHintListener() }
  }
  row(SshBundle.message("ssh.editor.connection.parameters.proxy.type")) {
    // EnumComboBoxModel offers every constant of Type in declaration order.
    form.proxyTypeComboBox = comboBox(EnumComboBoxModel(Type::class.java)).component
  }
  row(SshBundle.message("ssh.editor.connection.parameters.proxy.host")) {
    form.proxyHostNameTextField = textField().columns(20).validationOnInput { form.validateProxyHost(it) }.component
    label(SshBundle.message("ssh.editor.connection.parameters.proxy.port"))
    form.proxyPortNameTextField = textField().columns(6).validationOnInput { form.validateProxyPort(it) }.component
  }
  row(SshBundle.message("ssh.editor.connection.parameters.proxy.auth.type")) {
    form.proxyAuthTypeComboBox = comboBox(EnumComboBoxModel(ProxyAuthType::class.java)).component
  }
  row(SshBundle.message("ssh.editor.connection.parameters.proxy.user")) {
    form.proxyAuthUserNameTextField = textField().columns(20).component
  }
  row(SshBundle.message("ssh.editor.connection.parameters.proxy.password")) {
    // Unlike the text fields, the password field is a component the form already holds, so it is
    // wrapped in a cell rather than created by the row.
    cell(form.proxyAuthPasswordField).columns(20)
  }
}
