package com.intellij.ssh.ui

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ssh.SshBundle.message
import com.intellij.ssh.ui.SshPasswordPrompt.Request
import com.intellij.ssh.ui.SshPasswordPrompt.UserHostPort
import java.awt.BorderLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPasswordField

/**
 * A non-modal dialog that answers the requests for one server in turn. OK answers the shown request and keeps the dialog open until
 * the prompt closes it; Cancel fails every request it holds. An empty answer skips the request.
 */
class SshLoginDialog(project: Project?, userHostPort: UserHostPort, private val ignoreUntilRestart: () -> Unit) : DialogWrapper(project, true) {
  /**
   * The head is the request on screen; the ones behind it wait for OK.
   */
  private val pending = ArrayDeque<Request>()
  private val label = JLabel(message("ssh.login.dialog.waiting"))
  private val field = JPasswordField(24)
  private var disposed = false

  init {
    title = message("ssh.login.dialog.title", userHostPort.toString())
    isModal = false
    init()
    window.addWindowListener(object : WindowAdapter() {
      override fun windowClosed(e: WindowEvent) {
        // From here on, new requests fail at once; any still queued are failed too, so no waiting
        // thread hangs.
        disposed = true
        while (pending.isNotEmpty()) answer(pending.removeFirst(), null)
      }
    })
  }

  /** Shows [request], or queues it while another one is still waiting for its answer. */
  fun repaintOnRequest(request: Request) {
    if (disposed) {
      answer(request, null)
      return
    }
    pending.addLast(request)
    // A request shows only when it is the only one queued; later ones appear after OK on the head.
    if (pending.size == 1) showHead()
  }

  /** No request of this dialog is waiting for an answer. */
  internal val isAnswered: Boolean
    get() = pending.isEmpty()

  private fun showHead() {
    val request = pending.firstOrNull()
    label.text = request?.message ?: message("ssh.login.dialog.waiting")
    // Cleared so the previous answer is never offered for the next request.
    field.text = ""
    field.isEnabled = request != null
    if (request != null) field.requestFocusInWindow()
    window.pack()
  }

  private fun answer(request: Request, value: String?) {
    // The result is set before the latch is released, so the waiting thread reads it after await
    // returns.
    request.result.set(value)
    request.latch.countDown()
  }

  override fun createCenterPanel(): JComponent {
    val panel = JPanel(BorderLayout(0, 4))
    panel.add(label, BorderLayout.NORTH)
    panel.add(field, BorderLayout.CENTER)
    if (service<SshUiExtensions>().allowIgnoreLoginUntilRestart()) {
      val ignore = JButton(message("ssh.connection.ignore.until.restart"))
      ignore.addActionListener {
        ignoreUntilRestart()
        // Cancelling closes the window, and the close listener fails every pending request.
        doCancelAction()
      }
      panel.add(ignore, BorderLayout.SOUTH)
    }
    return panel
  }

  override fun getPreferredFocusedComponent(): JComponent = field

  override fun doOKAction() {
    // OK with nothing pending does nothing and leaves the dialog open.
    val request = pending.removeFirstOrNull() ?: return
    answer(request, String(field.password))
    // Shows the next queued request, or the waiting text when the queue is empty.
    showHead()
  }
}
