package com.intellij.ssh.fus

/**
 * Always supplies null for the requested string.
 */
internal object SshApplicationUsagesCollectorImplProductionExecAndGetStdioProcessClosure3 : () -> String? {
  override fun invoke(): String? = null
}
