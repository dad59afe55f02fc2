/*
 * Runs one remote command against a session config fixed at construction. The `this` override
 * gives the generic base its concrete builder type. execute asks SshConnectionService for an exec
 * channel, passes it through the wrapper factory, and wraps the result in SshExecProcess.
 */
package com.intellij.ssh

import com.intellij.openapi.components.service
import com.intellij.ssh.channels.ExecChannel
import com.intellij.ssh.process.SshExecProcess
import java.util.concurrent.TimeUnit

class ExecBuilder(
  sessionConfig: SessionConfig,
  val command: String
) : AbstractProcessBuilder<ExecBuilder>(sessionConfig) {

  override val `this`: ExecBuilder get() = this

  /**
   * Replaced by withExecChannelWrapperFactory; it is applied once to each channel that execute
   * opens.
   */
  private var execChannelWrapperFactory: (ExecChannel) -> ExecChannel = ExecBuilderExecChannelWrapperFactoryClosure

  fun withExecChannelWrapperFactory(factory: (ExecChannel) -> ExecChannel): ExecBuilder {
    execChannelWrapperFactory = factory
    return this
  }

  @JvmOverloads
  @Throws(SshException::class)
  fun execute(timeoutInSeconds: Int = 0, redirectErrorStream: Boolean = false): SshExecProcess {
    // allocatePty comes from the base builder and goes to both the channel config and the
    // SshExecProcess.
    val channelConfig = ExecChannelConfig(
      command = command,
      allocatePty = allocatePty,
      redirectErrorStream = redirectErrorStream,
      timeout = timeoutInSeconds,
      timeoutUnit = TimeUnit.SECONDS,
    )
    val execChannel = service<SshConnectionService>()
      .exec(sessionConfig = sessionConfig, channelConfig = channelConfig)
    return SshExecProcess(execChannelWrapperFactory(execChannel), allocatePty)
  }
}
