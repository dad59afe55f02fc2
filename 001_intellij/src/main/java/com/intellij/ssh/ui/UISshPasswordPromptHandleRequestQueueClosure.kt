package com.intellij.ssh.ui

import com.intellij.ssh.ui.SshPasswordPrompt.Request
import com.intellij.ssh.ui.SshPasswordPrompt.UserHostPort
import java.util.ArrayDeque
import java.util.Deque

// Creates the empty queue of a server's requests.
internal object UISshPasswordPromptHandleRequestQueueClosure : (UserHostPort) -> Deque<Request> {
  /**
   * java.util.ArrayDeque rejects null elements, so a queue never holds a null request.
   */
  override fun invoke(userHostPort: UserHostPort): Deque<Request> = ArrayDeque()
}
