package com.intellij.ssh.interaction

import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.SshBundle
import com.intellij.ssh.ui.SshPasswordPrompt
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Answers with the stored secrets first; what is not stored is asked through [passwordPrompt] (the
 * application's prompt when null) if [allowDialogs], otherwise it stays unknown. The stored
 * passphrase belongs to the key [privateKeyPath] names, or to any key when that is empty.
 */
class PlatformSshPasswordProvider(
  private val host: String,
  private val port: Int,
  private val user: String,
  private val password: () -> String?,
  private val passphrase: () -> String?,
  private val privateKeyPath: () -> String?,
  private val allowDialogs: Boolean,
  private val passwordPrompt: SshPasswordPrompt? = null,
) : SshPasswordProvider {
  constructor(credentials: RemoteCredentials, allowDialogs: Boolean, passwordPrompt: SshPasswordPrompt?) : this(
    credentials.host, credentials.port, credentials.userName.orEmpty(),
    { credentials.password }, { credentials.passphrase }, { credentials.privateKeyFile },
    allowDialogs, passwordPrompt,
  )

  override fun getUnixPassword(progressIndicator: ProgressIndicator?): String? =
    password() ?: ask(SshBundle.message("ssh.password.prompt.password", "$user@$host"), progressIndicator)

  override fun getKeyPassphrase(keyPath: Path, progressIndicator: ProgressIndicator?): String? {
    val storedFor = privateKeyPath()?.takeIf { it.isNotBlank() }
    val stored = passphrase()?.takeIf { storedFor == null || Paths.get(storedFor) == keyPath }
    return stored ?: ask(SshBundle.message("ssh.password.prompt.passphrase", keyPath.toString()), progressIndicator)
  }

  override fun getKeyboardInteractive(name: String, instruction: String, prompts: Array<String>, echo: BooleanArray,
                                      progressIndicator: ProgressIndicator?): List<String>? {
    var storedPassword = password()
    return prompts.mapIndexed { index, prompt ->
      // A hidden answer is most likely the password: the stored one answers the first such prompt.
      val answer = if (!echo.getOrElse(index) { false } && storedPassword != null) storedPassword.also { storedPassword = null }
                   else ask(prompt, progressIndicator)
      answer ?: return null
    }
  }

  private fun ask(message: String, progressIndicator: ProgressIndicator?): String? {
    if (!allowDialogs) return null
    val request = SshPasswordPrompt.Request(SshPasswordPrompt.UserHostPort(user, host, port), message, progressIndicator)
    return (passwordPrompt ?: service<SshPasswordPrompt>()).handleRequest(null, request)
  }
}
