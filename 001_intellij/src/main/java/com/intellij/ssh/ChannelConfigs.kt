package com.intellij.ssh

import java.util.concurrent.TimeUnit

/** [timeout] bounds the opening of the channel; 0 means no bound beyond the connection's own. */
data class ExecChannelConfig(
  val command: String,
  val allocatePty: Boolean = false,
  val redirectErrorStream: Boolean = false,
  val timeout: Int = 0,
  val timeoutUnit: TimeUnit = TimeUnit.SECONDS,
)

/** [explicitCommand], when given, is run to serve SFTP instead of the server's `sftp` subsystem. */
data class SftpChannelConfig(
  val explicitCommand: SftpCommand? = null,
  val timeout: Long = 0,
  val timeoutUnit: TimeUnit = TimeUnit.SECONDS,
) {
  /**
   * Run through the shell in place of the sftp subsystem.
   */
  data class SftpCommand(val command: String)
}

/**
 * timeout is counted in timeoutUnit; 0 sets no bound of its own, as for exec.
 */
data class ShellChannelConfig(
  val allocatePty: Boolean = false,
  val timeout: Long = 0,
  val timeoutUnit: TimeUnit = TimeUnit.SECONDS,
)
