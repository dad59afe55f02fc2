package com.intellij.ssh

import com.intellij.execution.configurations.GeneralCommandLine
import java.io.File

object RSyncUtil {
  private val WSL_PATH = Regex("""\\\\wsl(?:\$|\.localhost)\\([^\\]+)(\\.*)""", RegexOption.IGNORE_CASE)

  /**
   * An executable inside a WSL distribution (`\\wsl$\<distro>\…`) cannot be started from Windows
   * directly: the command line is turned into `wsl.exe -d <distro> --exec <linux path> <parameters>`.
   * Other executables are left as they are.
   */
  @JvmStatic
  fun updateCommandLineIfWSL(commandLine: GeneralCommandLine, executable: File) {
    val (distribution, linuxPath) = WSL_PATH.matchEntire(executable.path)?.destructured ?: return
    // Copied before clearing, since parameters is the live list.
    val parameters = commandLine.parameters.toList()
    commandLine.parameters.clear()
    commandLine.exePath = "wsl.exe"
    commandLine.addParameters(listOf("-d", distribution, "--exec", linuxPath.replace('\\', '/')) + parameters)
  }
}
