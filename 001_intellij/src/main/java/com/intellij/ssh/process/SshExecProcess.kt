package com.intellij.ssh.process

import com.intellij.ssh.channels.ExecChannel
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

/**
 * A remote command seen as a local [Process]. A command that ended without an exit status (killed
 * by a signal, or the channel closed) reports -1.
 */
class SshExecProcess(val channel: ExecChannel, val hasPty: Boolean) : Process() {
  override fun getOutputStream(): OutputStream = channel.outputStream

  override fun getInputStream(): InputStream = channel.inputStream

  override fun getErrorStream(): InputStream = channel.errorStream

  override fun waitFor(): Int {
    while (!channel.waitFor(1, TimeUnit.DAYS)) Unit
    return exitValue()
  }

  override fun waitFor(timeout: Long, unit: TimeUnit): Boolean = channel.waitFor(timeout, unit)

  override fun exitValue(): Int {
    if (channel.isConnected) throw IllegalThreadStateException("The remote process has not exited")
    return channel.exitStatus ?: -1
  }

  override fun isAlive(): Boolean = channel.isConnected

  override fun destroy() {
    if (hasPty && channel.isConnected) {
      // With a terminal the remote side also sees Ctrl+C, which ends the foreground job even where
      // the server ignores signal requests.
      runCatching { channel.outputStream.apply { write(3); flush() } }
    }
    channel.kill()
  }

  override fun toString(): String = "SshExecProcess($channel)"
}
