package com.intellij.ssh

import com.intellij.ssh.config.SshConnectionConfig
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * toMillis truncates, so under a millisecond becomes zero: 500 MICROSECONDS gives Duration.ZERO.
 */
internal class ConnectionBuilderWithConnectionTimeoutClosure(private val timeout: Long, private val timeUnit: TimeUnit)
  : (SshConnectionConfig) -> SshConnectionConfig {
  // Sets the connect timeout of the config, replacing any earlier one.
  override fun invoke(config: SshConnectionConfig): SshConnectionConfig =
    config.copy(connectTimeout = Duration.ofMillis(timeUnit.toMillis(timeout)))
}
