/*
 * Builds the strict host key checking row: a checkbox and a combo box listing every
 * StrictHostKeyChecking value. It stores both into the form's lateinit fields, which the form's
 * init block then reads.
 */
package com.intellij.ssh.ui.unified

import com.intellij.remote.SshConnectionConfigPatch
import com.intellij.ssh.SshBundle
import com.intellij.ui.EnumComboBoxModel
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.Row

internal class SshConnectionConfigPatchFormStrictHostKeyCheckingRowClosure(private val form: SshConnectionConfigPatchForm) : (Row) -> Unit {
  override fun invoke(row: Row) {
    form.strictHostKeyCheckingCheckbox = row.checkBox(SshBundle.message("ssh.editor.connection.parameters.customize.strict.host.key.checking")).gap(RightGap.SMALL).component
    form.strictHostKeyCheckingComboBox = row.comboBox(EnumComboBoxModel(SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking::class.java)).component
  }

}
