/*
 * Closes the given process's output stream when run as a suspending block; the scope argument is
 * ignored.
 */
package com.intellij.ssh.fus

import com.intellij.ssh.process.SshExecProcess
import kotlinx.coroutines.CoroutineScope

internal class SshApplicationUsagesCollectorImplProductionExecAndGetStdioCloseInputClosure(
  private val process: SshExecProcess
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    process.outputStream.close()
  }
}
