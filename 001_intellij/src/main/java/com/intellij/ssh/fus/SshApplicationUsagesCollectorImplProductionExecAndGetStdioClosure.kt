/*
 * Runs an already started SSH exec process to its end and turns its output and exit status into an
 * ExecAndGetOutputResult. A child coroutine launched in the given scope handles the process input
 * while stdout is copied into the shared buffer. A bounded wait then picks between a timeout
 * failure, an exit-code failure and success, and each result carries the buffered output as text.
 */
package com.intellij.ssh.fus

import com.intellij.openapi.diagnostic.debug
import com.intellij.ssh.fus.SshApplicationUsagesCollectorImpl.ExecAndGetOutputResult
import com.intellij.ssh.process.SshExecProcess
import com.intellij.util.io.computeDetached
import com.intellij.util.io.copyToAsync
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SshApplicationUsagesCollectorImplProductionExecAndGetStdioClosure(
  private val process: SshExecProcess,
  private val stdoutBuffer: ByteArrayOutputStream,
  private val user: String,
  private val host: String,
  private val port: Int,
) : suspend (CoroutineScope) -> ExecAndGetOutputResult {
  override suspend fun invoke(scope: CoroutineScope): ExecAndGetOutputResult {
    scope.launch {
      computeDetached(SshApplicationUsagesCollectorImplProductionExecAndGetStdioCloseInputClosure(process))
    }
    // Stdout is read into the buffer before the exit check, so every result below can include it.
    process.inputStream.copyToAsync(stdoutBuffer)

    return when {
      computeDetached {
        @Suppress("SSBasedInspection")
        !process.waitFor(5, TimeUnit.SECONDS)
      } -> {
        LOG.info("The process for getting stats on remote SSH server $user@$host:$port hasn't exited, it will be destroyed")
        // A timeout destroys the process and reports code -1 with whatever output had been
        // buffered.
        process.destroy()
        ExecAndGetOutputResult.Failure(-1, String(stdoutBuffer.toByteArray()))
      }

      // A nonzero exit reports its code, with whatever output was captured.
      process.exitValue() != 0 -> {
        LOG.debug { "The process for getting stats exited with code ${process.exitValue()}" }
        ExecAndGetOutputResult.Failure(process.exitValue(), String(stdoutBuffer.toByteArray()))
      }

      else -> {
        ExecAndGetOutputResult.Success(String(stdoutBuffer.toByteArray()))
      }
    }
  }
}
