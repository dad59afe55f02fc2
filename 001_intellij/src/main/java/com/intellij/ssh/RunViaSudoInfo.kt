package com.intellij.ssh

import com.intellij.execution.CommandLineUtil.posixQuote

/**
 * How a remote command is run through sudo: sudo shows [sudoPrompt] when it wants the password
 * (read from stdin), and [successBoundary] is printed on a line of its own once the command is allowed
 * to run. Both are matched byte for byte, so they must be ASCII. The prompt and the boundary go to
 * stderr, which a PTY merges into stdout.
 */
class RunViaSudoInfo @JvmOverloads constructor(
  val sudoPrompt: String = "[sudo] password: ",
  val successBoundary: String = "SUDO-SUCCESS-BOUNDARY",
) {
  /**
   * The boundary is echoed by the shell sudo starts, so it appears only after sudo accepted,
   * before command runs.
   */
  fun patchCommand(command: String): String =
    "sudo -S -p ${posixQuote(sudoPrompt)} -- /bin/sh -c ${posixQuote("echo ${posixQuote(successBoundary)} >&2; $command")}"
}
