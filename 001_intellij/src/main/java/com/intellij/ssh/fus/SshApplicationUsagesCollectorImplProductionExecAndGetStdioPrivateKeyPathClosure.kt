/*
 * Private key path supplier whose every call returns null rather than a path.
 */
package com.intellij.ssh.fus

internal object SshApplicationUsagesCollectorImplProductionExecAndGetStdioPrivateKeyPathClosure : () -> String? {
  override fun invoke(): String? = null
}
