package com.intellij.ssh.interaction

import com.intellij.openapi.progress.ProgressIndicator
import java.nio.file.Path

/** Answers the secrets asked for during authentication; null means none is known. */
interface SshPasswordProvider {
  fun getUnixPassword(progressIndicator: ProgressIndicator?): String?

  fun getKeyPassphrase(keyPath: Path, progressIndicator: ProgressIndicator?): String?

  fun getKeyboardInteractive(name: String, instruction: String, prompts: Array<String>, echo: BooleanArray,
                             progressIndicator: ProgressIndicator?): List<String>?
}
