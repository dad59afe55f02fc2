package com.intellij.ssh.config

import com.intellij.ssh.SshException

/** The OpenSSH config could not be read: the tool is missing, failed, or did not finish in time ([exitCode] null). */
class SshConfigParseException : SshException {
  constructor(message: String) : super(message)

  /**
   * A null exitCode means a timeout; stderr is added after a colon only when it is not blank.
   */
  constructor(commandLine: String, exitCode: Int?, stderr: String) : super(
    (if (exitCode == null) "`$commandLine` did not finish in time" else "`$commandLine` exited with code $exitCode") +
    (stderr.ifBlank { null }?.let { ":\n$it" } ?: "")
  )
}
