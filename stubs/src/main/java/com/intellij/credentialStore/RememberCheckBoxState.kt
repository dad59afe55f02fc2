// Stand-in for the host IDE platform API.
package com.intellij.credentialStore

import javax.swing.JCheckBox

/** The last choice of the "Remember" checkboxes, the default of the next one. */
object RememberCheckBoxState {
  @Volatile
  @JvmStatic
  var isSelected: Boolean = true

  @JvmStatic
  fun createCheckBox(toolTip: String?): JCheckBox =
    JCheckBox("Remember", isSelected).apply { toolTipText = toolTip }

  @JvmStatic
  fun update(checkBox: JCheckBox) {
    isSelected = checkBox.isSelected
  }
}
