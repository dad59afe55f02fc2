/*
 * Looks up messages in messages.SshBundle, loaded on first use. MessageFormat runs only when
 * parameters are given, so otherwise the pattern comes back untouched.
 */
package com.intellij.ssh

import org.jetbrains.annotations.Nls
import java.text.MessageFormat
import java.util.ResourceBundle

object SshBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.SshBundle") }

  @JvmStatic
  fun message(key: String, vararg params: Any?): @Nls String {
    val pattern = bundle.getString(key)
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
