package com.intellij.ssh.process

import com.intellij.execution.CommandLineUtil.posixQuote
import com.intellij.execution.configurations.GeneralCommandLine

object CommandLineUtil {
  /** Prefixes [command] with `env NAME=value …` for the command line's environment, quoted for a POSIX shell. */
  @JvmStatic
  fun addEnvCommand(commandLine: GeneralCommandLine, command: String): String {
    if (commandLine.environment.isEmpty()) return command
    return commandLine.environment.entries.joinToString(" ", prefix = "env ", postfix = " $command") { (name, value) ->
      posixQuote("$name=$value")
    }
  }
}
