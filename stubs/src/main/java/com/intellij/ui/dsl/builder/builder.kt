// Stand-in for the host IDE platform API.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import java.awt.Component
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.ComboBoxModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

/** Builds a [DialogPanel] whose rows are laid out top to bottom, each row left to right. */
fun panel(init: Panel.() -> Unit): DialogPanel {
  val dialogPanel = DialogPanel()
  Panel(dialogPanel, dialogPanel).init()
  return dialogPanel
}

enum class RightGap { SMALL }

class Panel internal constructor(private val container: JPanel, private val dialogPanel: DialogPanel) {
  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val rowPanel = JPanel(FlowLayout(FlowLayout.LEFT))
    rowPanel.alignmentX = Component.LEFT_ALIGNMENT
    container.add(rowPanel)
    val row = Row(rowPanel, dialogPanel)
    // The label is a plain first cell, so row labels don't line up in a column as in the
    // platform's grid.
    if (label != null) row.label(label)
    row.init()
    return row
  }

  /** A titled group whose content shows only while it is expanded; it starts collapsed. */
  fun collapsibleGroup(title: String, init: Panel.() -> Unit): CollapsibleRow {
    val groupPanel = JPanel()
    groupPanel.layout = BoxLayout(groupPanel, BoxLayout.Y_AXIS)
    groupPanel.alignmentX = Component.LEFT_ALIGNMENT
    val content = JPanel()
    content.layout = BoxLayout(content, BoxLayout.Y_AXIS)
    content.alignmentX = Component.LEFT_ALIGNMENT
    content.border = BorderFactory.createEmptyBorder(0, 16, 0, 0)
    val group = CollapsibleRow(groupPanel, JButton(), content, title)
    groupPanel.add(group.header)
    groupPanel.add(content)
    Panel(content, dialogPanel).init()
    container.add(groupPanel)
    return group
  }
}

class Row internal constructor(private val rowPanel: JComponent, private val dialogPanel: DialogPanel) {
  fun <T : JComponent> cell(component: T): Cell<T> {
    rowPanel.add(component)
    return Cell(component, dialogPanel)
  }

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))

  fun textField(): Cell<JBTextField> = cell(JBTextField())

  fun passwordField(): Cell<JBPasswordField> = cell(JBPasswordField())

  fun <T> comboBox(model: ComboBoxModel<T>): Cell<ComboBox<T>> = cell(ComboBox(model))

  /** A borderless button that looks like a hyperlink. */
  fun link(text: String, action: (ActionEvent) -> Unit): Cell<JButton> =
    cell(JButton("<html><a href=''>$text</a></html>").apply {
      isBorderPainted = false
      isContentAreaFilled = false
      addActionListener(action)
    })

  fun visible(isVisible: Boolean): Row = apply { rowPanel.isVisible = isVisible }
}

class CollapsibleRow internal constructor(private val groupPanel: JComponent, internal val header: JButton,
                                          private val content: JComponent, private val title: String) {
  var expanded: Boolean = false
    set(value) {
      field = value
      content.isVisible = value
      header.text = (if (value) "\u25BE " else "\u25B8 ") + title
    }

  fun visible(isVisible: Boolean): CollapsibleRow = apply { groupPanel.isVisible = isVisible }

  init {
    header.isBorderPainted = false
    header.isContentAreaFilled = false
    header.addActionListener { expanded = !expanded }
    expanded = false
  }
}

class Cell<out T : JComponent> internal constructor(val component: T, private val dialogPanel: DialogPanel) {
  /**
   * Ignores the gap; the platform's DSL adds space to the right of the cell.
   */
  fun gap(rightGap: RightGap): Cell<T> = this

  fun columns(columns: Int): Cell<T> = apply { (component as? JTextField)?.columns = columns }

  fun validationOnInput(validation: (T) -> ValidationInfo?): Cell<T> = apply { dialogPanel.addValidation(component) { validation(component) } }
}
