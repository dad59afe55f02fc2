package com.intellij.ssh.ui

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/**
 * Shared by the prompt's closures in this package.
 */
internal val LOG = logger<SshPasswordPrompt>()

/**
 * Asks the user for a secret: a password, a key passphrase or a keyboard-interactive answer.
 * The application service is the one [com.intellij.ssh.interaction.PlatformSshPasswordProvider] uses when dialogs are allowed.
 */
interface SshPasswordPrompt {
  /**
   * Blocks until the request is answered. Returns the secret, or null when the user skipped it (answered with an empty value);
   * throws [com.intellij.ssh.AuthFailSshTransportException] when the user cancelled.
   */
  fun handleRequest(project: Project?, request: Request): String?

  data class UserHostPort(val user: String, val host: String, val port: Int) {
    // Used in the dialog title, e.g. user u, host h and port 22 give "u@h:22".
    override fun toString(): String = "$user@$host:$port"
  }

  /** [message] is the text shown next to the input field. The answer is put into [result], then [latch] is released. */
  open class Request(val userHostPort: UserHostPort, val message: String, val progressIndicator: ProgressIndicator? = null) {
    val result = AtomicReference<String?>()
    /**
     * A count of one: a request is answered once, and the first countDown releases every waiter.
     */
    val latch = CountDownLatch(1)

    /** Authentication for [userHostPort] ended: its dialog is closed. */
    class Done(userHostPort: UserHostPort) : Request(userHostPort, "")

    /**
     * Only the shown message is printed, never result.
     */
    override fun toString(): String = "${javaClass.simpleName}($userHostPort, $message)"
  }
}
