package com.intellij.ssh.impl

import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator

/**
 * The indicator of one session handshake: cancelled when the caller's indicator is, and also on its
 * own when the connection is disposed, without cancelling the caller's.
 */
internal class SshConnectionDoSshjSshConnectionProgressIndicator(private val parent: ProgressIndicator) : EmptyProgressIndicator() {
  override fun isCanceled(): Boolean = super.isCanceled() || parent.isCanceled

  override fun checkCanceled() {
    // The caller's indicator is checked first, so its cancellation is the one thrown when both are
    // cancelled.
    parent.checkCanceled()
    super.checkCanceled()
  }
}
