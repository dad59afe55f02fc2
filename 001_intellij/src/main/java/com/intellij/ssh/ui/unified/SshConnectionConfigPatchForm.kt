package com.intellij.ssh.ui.unified

import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking
import com.intellij.remote.SshConnectionConfigPatch.ProxyParams
import com.intellij.remote.SshConnectionConfigPatch.ProxyParams.ProxyAuthData.ProxyAuthType
import com.intellij.ssh.SshBundle
import com.intellij.ui.SimpleListCellRenderer

internal val proxyTypeComboBoxRenderer = SimpleListCellRenderer.create<ProxyParams.Type> { label, value, _ ->
  label.text = when (value) {
    // IDE_WIDE_PROXY shares the empty label with null, so it shows as a blank entry in the list.
    ProxyParams.Type.IDE_WIDE_PROXY, null -> ""
    ProxyParams.Type.NO_PROXY -> SshBundle.message("ssh.editor.connection.parameters.proxy.type.no.proxy")
    ProxyParams.Type.HTTP -> SshBundle.message("ssh.editor.connection.parameters.proxy.type.http")
    ProxyParams.Type.SOCKS -> SshBundle.message("ssh.editor.connection.parameters.proxy.type.socks")
  }
}

internal val proxyAuthTypeComboBoxRenderer = SimpleListCellRenderer.create<ProxyAuthType> { label, value, _ ->
  label.text = when (value) {
    // Null must be handled because the renderer also draws an empty combo box selection.
    null -> ""
    ProxyAuthType.NO_AUTHORIZATION -> SshBundle.message("ssh.editor.connection.parameters.proxy.auth.type.no.authentication")
    ProxyAuthType.USER_AND_PASSWORD -> SshBundle.message("ssh.editor.connection.parameters.proxy.auth.type.user.and.password")
  }
}

/**
 * Sets both the label text and the tooltip so each option shows its explanation on hover.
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
    // The empty tooltip for null also clears any tooltip left from a previously rendered value,
    // since the label component is reused.
    null -> "" to ""
  }
  label.text = text
  label.toolTipText = tooltip
}
