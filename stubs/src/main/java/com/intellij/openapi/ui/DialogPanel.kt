// Stand-in for the host IDE platform API.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import javax.swing.AbstractButton
import javax.swing.BoxLayout
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

/**
 * A panel built by the UI DSL, rows top to bottom. Validations registered on its cells run when
 * their component's input or enabled state changes, once [registerValidators] has been called;
 * disabled components count as valid.
 */
class DialogPanel : JPanel() {
  private val validations = LinkedHashMap<JComponent, MutableList<() -> ValidationInfo?>>()

  init {
    // Rows stack in a vertical BoxLayout here, while the platform's UI DSL lays out its panels
    // with its own grid layout.
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
  }

  internal fun addValidation(component: JComponent, validation: () -> ValidationInfo?) {
    validations.getOrPut(component) { mutableListOf() }.add(validation)
  }

  fun registerValidators(parentDisposable: Disposable, componentValidityChangedCallback: ((Map<JComponent, ValidationInfo>) -> Unit)? = null) {
    val failing = HashMap<JComponent, ValidationInfo>()
    for ((component, checks) in validations) {
      val check: () -> Unit = {
        val info = if (component.isEnabled) checks.firstNotNullOfOrNull { it() } else null
        if (info == null) failing.remove(component) else failing[component] = info
        componentValidityChangedCallback?.invoke(validations.keys.filter { it in failing }.associateWith { failing.getValue(it) })
      }
      val documentListener = object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = check()
        override fun removeUpdate(e: DocumentEvent) = check()
        override fun changedUpdate(e: DocumentEvent) = check()
      }
      val actionListener = java.awt.event.ActionListener { check() }
      val enabledListener = java.beans.PropertyChangeListener { check() }
      when (component) {
        is JTextComponent -> component.document.addDocumentListener(documentListener)
        is AbstractButton -> component.addActionListener(actionListener)
        is JComboBox<*> -> component.addActionListener(actionListener)
      }
      component.addPropertyChangeListener("enabled", enabledListener)
      Disposer.register(parentDisposable) {
        when (component) {
          is JTextComponent -> component.document.removeDocumentListener(documentListener)
          is AbstractButton -> component.removeActionListener(actionListener)
          is JComboBox<*> -> component.removeActionListener(actionListener)
        }
        component.removePropertyChangeListener("enabled", enabledListener)
      }
    }
  }
}
