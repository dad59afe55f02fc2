package com.intellij.ssh.fus

/**
 * Always supplies null for the requested string.
 */
internal object SshApplicationUsagesCollectorImplProductionExecAndGetStdioProcessClosure2 : () -> String? {
  override fun invoke(): String? = null
}
