package com.intellij.ssh

import com.intellij.execution.CommandLineUtil

/** Quotes one word of the command line for the remote POSIX shell. */
internal object RemoteCredentialsUtilGetCommandLineStringClosure : (String) -> CharSequence {
  /**
   * Each word is quoted on its own, so spaces stay inside one argument.
   */
  override fun invoke(argument: String): CharSequence = CommandLineUtil.posixQuote(argument)
}
