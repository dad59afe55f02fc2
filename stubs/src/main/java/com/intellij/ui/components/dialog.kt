// Stand-in for the host IDE platform API.
package com.intellij.ui.components

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import java.awt.Dialog
import javax.swing.JComponent

/** A dialog holding [panel] above OK and Cancel. */
fun dialog(
  title: String,
  panel: JComponent,
  resizable: Boolean = false,
  focusedComponent: JComponent? = null,
  okActionEnabled: Boolean = true,
  project: Project? = null,
): DialogWrapper = object : DialogWrapper(project) {
  init {
    setTitle(title)
    setOKActionEnabled(okActionEnabled)
    (window as Dialog).isResizable = resizable
    init()
  }

  override fun createCenterPanel(): JComponent = panel

  override fun getPreferredFocusedComponent(): JComponent? = focusedComponent
}
