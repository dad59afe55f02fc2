package com.intellij.ssh

import com.intellij.execution.configurations.GeneralCommandLine
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

/**
 * Starts a local-style command line on the server: environment, work directory and input file are
 * applied by the remote shell. With [withRunViaSudo] the command runs through sudo and the password
 * prompts are answered before [start] returns.
 */
class ProcessBuilder(private val connectionBuilder: ConnectionBuilder, private val commandLine: GeneralCommandLine) {
  private var allocatePty: Boolean = false
  private var runViaSudoInfo: RunViaSudoInfo? = null
  private var sudoPasswordProvider: PasswordStringProvider? = null

  fun withAllocatePty(value: Boolean): ProcessBuilder = apply { allocatePty = value }

  fun withRunViaSudo(info: RunViaSudoInfo, passwordProvider: PasswordStringProvider): ProcessBuilder = apply {
    runViaSudoInfo = info
    sudoPasswordProvider = passwordProvider
  }

  /**
   * Without sudo the remote process itself. With sudo, the output after the success boundary (or
   * whatever followed when sudo did not get that far) stands in place of the stream sudo talked on:
   * stderr, or stdout with a PTY.
   */
  @Throws(SshException::class)
  fun start(): Process {
    val process = connectionBuilder.execBuilder(commandLine, true, runViaSudoInfo, allocatePty).execute()
    val info = runViaSudoInfo ?: return process
    // A PTY merges stderr into stdout, so sudo's prompts arrive on stdout then.
    val sudoStream = if (allocatePty) process.inputStream else process.errorStream
    // withRunViaSudo sets the provider together with the info, so it is never null here.
    val result = SudoPromptFiniteStateMachine(process.outputStream, sudoStream, allocatePty, info, sudoPasswordProvider!!).doWork()
    // Without the command, nothing more is written: sudo ends by itself once its input is closed.
    if (!result.success) process.outputStream.close()
    // The result stream replaces the stream sudo talked on, so prompts and boundary are not seen;
    // the other passes through.
    return SudoProcess(process, if (allocatePty) result.inputStream else process.inputStream,
                       if (allocatePty) process.errorStream else result.inputStream)
  }

  /**
   * Only the two streams differ; waiting, exit value and destroy go to the real process.
   */
  private class SudoProcess(private val process: Process, private val stdout: InputStream, private val stderr: InputStream) : Process() {
    override fun getOutputStream(): OutputStream = process.outputStream
    override fun getInputStream(): InputStream = stdout
    override fun getErrorStream(): InputStream = stderr
    override fun waitFor(): Int = process.waitFor()
    override fun waitFor(timeout: Long, unit: TimeUnit): Boolean = process.waitFor(timeout, unit)
    override fun exitValue(): Int = process.exitValue()
    override fun isAlive(): Boolean = process.isAlive
    override fun destroy() = process.destroy()
  }
}
