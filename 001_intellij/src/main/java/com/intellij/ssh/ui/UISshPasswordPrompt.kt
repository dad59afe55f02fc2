/*
 * Blocks an SSH caller thread until the user answers a password prompt, and keeps requests queued
 * per user/host/port on the EDT. handleRequest queues the request on the EDT, then either opens
 * the login dialog at once or shows a balloon whose action opens it, and polls the request's latch
 * until it is counted down. findAndExecuteRequest and updateCurrentDialog keep one dialog per
 * current host: more requests for that host repaint it, and a Done request closes it, drops that
 * host's queue and moves to the next host with pending requests. Listeners registered in init post
 * closures to the EDT when authentication finishes or a session or channel is requested.
 */
package com.intellij.ssh.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ssh.AuthFailSshTransportException
import com.intellij.ssh.SshBundle.message
import com.intellij.ssh.SshConnectionService
import com.intellij.ssh.SshSession
import com.intellij.ssh.ui.SshPasswordPrompt.Request
import com.intellij.ssh.ui.SshPasswordPrompt.UserHostPort
import com.intellij.util.concurrency.ThreadingAssertions
import java.util.Deque
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

class UISshPasswordPrompt : SshPasswordPrompt {
  /**
   * Only touched on the EDT; insertion order means the host queued earliest is opened first when
   * no dialog is current.
   */
  internal val requests = LinkedHashMap<UserHostPort, Deque<Request>>()
  /**
   * Concurrent because handleRequest reads it on the caller thread while dialog and notification
   * callbacks add to it.
   */
  private val ignoredConnections: MutableSet<UserHostPort> = ConcurrentCollectionFactory.createConcurrentSet()

  /**
   * Non-null while a dialog is open for this host, which makes later requests for the same host
   * reuse that dialog.
   */
  @Volatile
  internal var currentUserHostPort: UserHostPort? = null

  @Volatile
  internal var currentDialog: SshLoginDialog? = null

  init {
    @Suppress("DEPRECATION")
    val connection = ApplicationManager.getApplication().messageBus.connect()
    connection.subscribe(SshConnectionStateListener.AUTH_TOPIC, object : SshConnectionStateListener {
      override fun connectionCreated(session: SshSession) = Unit

      override fun authenticationFinished(user: String, host: String, port: Int) {
        // ModalityState.any() lets the closure run even while a modal dialog, such as the login
        // dialog itself, is showing.
        invokeLater(ModalityState.any(),
                    UISshPasswordPromptAuthenticationFinishedClosure(user, host, port, this@UISshPasswordPrompt))
      }
    })
    connection.subscribe(SshConnectionService.TOPIC, object : SshConnectionService.Listener {
      override fun sessionOrChannelRequested(userName: String, host: String, port: Int) {
        invokeLater(ModalityState.any(),
                    UISshPasswordPromptSessionOrChannelRequestedClosure(userName, host, port, this@UISshPasswordPrompt))
      }
    })
  }

  internal fun initAndShowCurrentDialog(request: Request) {
    ThreadingAssertions.assertEventDispatchThread()
    LOG.debug("Showing password prompt dialog for $request")
    val userHostPort = request.userHostPort
    // The dialog's callback marks this host as ignored, so later handleRequest calls for it throw
    // at once.
    currentDialog = SshLoginDialog(null, userHostPort) {
      ignoreUntilRestart(userHostPort)
    }
    val dialog = currentDialog!!
    dialog.repaintOnRequest(request)
    dialog.show()
    val focused = dialog.preferredFocusedComponent
    if (focused != null) {
      IdeFocusManager.getGlobalInstance().requestFocus(focused, true)
    }
  }

  private fun showBalloon(request: Request, dialog: () -> Unit) {
    val notificationGroup = NotificationGroupManager.getInstance().getNotificationGroup("SSH Connections")
    val displayId = notificationGroup.displayId
    val userHostPort = request.userHostPort
    val notification = Notification(displayId,
                                    message("ssh.connection.notification.title", userHostPort.user, "${userHostPort.host}:${userHostPort.port}"),
                                    message("ssh.connection.prompt.message"),
                                    NotificationType.WARNING)
      .setCollapseDirection(Notification.CollapseActionsDirection.KEEP_LEFTMOST)
      .setDropDownText(message("ssh.connection.notification.more.actions"))
      .addAction(NotificationAction.createSimpleExpiring(message("ssh.connection.notification.enter.password")) { dialog() })
    val ext: SshUiExtensions = ApplicationManager.getApplication().getService(SshUiExtensions::class.java)
              ?: throw RuntimeException("Cannot find service ${SshUiExtensions::class.java.name} (classloader=${SshUiExtensions::class.java.classLoader}, client=${ClientId.currentOrNull})")
    if (ext.allowIgnoreLoginUntilRestart()) {
      notification.addAction(NotificationAction.createSimpleExpiring(message("ssh.connection.ignore.until.restart")) {
        // Completing the request with a null result wakes the waiting caller, which then closes
        // the dialog and throws "Cancelled by user".
        ignoreUntilRestart(request.userHostPort)
        // Mark the @request as read & complete
        request.result.set(null)
        request.latch.countDown()
      })
    }
    notification
      .addAction(NotificationAction.createSimple(message("ssh.connection.notification.manage.ssh.configurations"), SshUIUtil::manageSshConfiguration))

    LOG.debug("Showing password prompt balloon for $request")
    // Posted with the default modality, so the balloon appears once no modal dialog blocks it.
    invokeLater(runnable = UISshPasswordPromptShowBalloonClosure(notification))
  }

  private fun canShowBalloons(): Boolean {
    val ext: SshUiExtensions = ApplicationManager.getApplication().getService(SshUiExtensions::class.java)
              ?: throw RuntimeException("Cannot find service ${SshUiExtensions::class.java.name} (classloader=${SshUiExtensions::class.java.classLoader}, client=${ClientId.currentOrNull})")
    return ext.doesSupportShowingBalloons()
  }

  override fun handleRequest(project: Project?, request: Request): String? {
    // Checked on the caller thread before anything is queued, so ignored hosts fail without any
    // UI.
    if (request.userHostPort in ignoredConnections) {
      LOG.info("Ignoring $request which credentials were marked as ignored until restart")
      throw AuthFailSshTransportException("Still ignoring ${request.userHostPort} until IDE restart")
    }
    // Decided on the caller thread; isNotNonModal blocks until the EDT evaluates the check.
    val showDialogImmediately = !canShowBalloons() || isNotNonModal()
    invokeLater(ModalityState.any()) {
      // The request goes at the end of its host's queue, which is created on first use.
      requests.computeIfAbsent(request.userHostPort, UISshPasswordPromptHandleRequestQueueClosure).add(request)
      if (showDialogImmediately) {
        findAndExecuteRequest()
      }
      else {
        showBalloon(request, UISshPasswordPromptHandleRequestEnterPasswordClosure(this))
      }
    }
    // Waking every 500 ms lets checkCanceled throw and abandon the wait if the progress indicator
    // is cancelled. With no indicator, the wait lasts until the latch is counted down.
    while (!request.latch.await(500, TimeUnit.MILLISECONDS)) {
      request.progressIndicator?.checkCanceled()
    }
    // A null result means the user cancelled. An empty string means the user skipped this request,
    // and this method returns null. Any other value is the password.
    val password = request.result.get()
    if (password == null) {
      // The host's dialog is closed asynchronously on the EDT through a Done request, which also
      // discards that host's remaining queue.
      closeCurrentServerDialog(request)
      LOG.info("Password request is cancelled: $request")
      throw AuthFailSshTransportException("Cancelled by user")
    }
    if (password == "") {
      LOG.info("Password request is skipped: $request")
      return null
    }
    LOG.debug("Provided a password: $request")
    return password
  }

  private fun ignoreUntilRestart(userHostPort: UserHostPort) {
    LOG.info("$userHostPort is marked as ignored until restart. Will not ask any password for the server anymore.")
    ignoredConnections.add(userHostPort)
  }

  private fun closeCurrentServerDialog(request: Request) {
    SwingUtilities.invokeLater {
      updateCurrentDialog(Request.Done(request.userHostPort))
    }
  }

  // Evaluated on the EDT under any modality state, waiting for the result.
  internal fun isNotNonModal(): Boolean {
    // Runs inline when already on the EDT, otherwise waits for the EDT under any modality.
    return invokeAndWaitIfNeeded(ModalityState.any(), UISshPasswordPromptIsNotNonModalClosure)
  }

  internal fun findAndExecuteRequest() {
    ThreadingAssertions.assertEventDispatchThread()
    // If we are asking for credentials for a particular host, keep asking for the same host.
    if (currentUserHostPort == null) {
      // Open the first pending request, if any was added.
      val head = requests.entries.firstOrNull { it.value.isNotEmpty() }
      if (head != null) {
        // The filter above guarantees a non-empty deque, so poll returns a request and the !!
        // below holds. Example: with A=[r1, r2] and B=[r3], r1 opens a dialog for A, the next call
        // repaints it with r2, and B waits for A's Done.
        val request = head.value.poll()
        currentUserHostPort = head.key
        initAndShowCurrentDialog(request!!)
      }
    }
    else {
      val deque = requests[currentUserHostPort]
      if (deque != null) {
        val request = deque.poll()
        if (request != null) {
          updateCurrentDialog(request)
        }
      }
    }
  }

  private fun updateCurrentDialog(request: Request) {
    ThreadingAssertions.assertEventDispatchThread()
    // Done closes the dialog with OK, drops the whole queue for that host, clears the current
    // host, then recurses to open the next pending host.
    if (request is Request.Done) {
      currentDialog?.close(DialogWrapper.OK_EXIT_CODE)
      currentDialog = null
      requests.remove(request.userHostPort)
      currentUserHostPort = null
      findAndExecuteRequest()
    }
    else {
      // Any other request only repaints the dialog already open for the current host.
      currentDialog?.repaintOnRequest(request)
    }
  }
}
