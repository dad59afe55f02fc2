package com.intellij.ssh.impl.sshj

import javax.security.auth.callback.Callback
import javax.security.auth.callback.CallbackHandler
import javax.security.auth.callback.NameCallback
import javax.security.auth.callback.UnsupportedCallbackException

/**
 * The JAAS callback handler for GSSAPI logins: it names the default principal and never gives a password, so a login
 * without a ticket fails instead of prompting.
 */
class NoPasswordCallbackHandler : CallbackHandler {
  override fun handle(callbacks: Array<out Callback>) {
    for (callback in callbacks) {
      if (callback is NameCallback) {
        // The callback's default name, or the local user name when it offers none.
        callback.name = callback.defaultName ?: System.getProperty("user.name")
      }
      else {
        // Any other callback, a password callback included, aborts the whole login.
        throw UnsupportedCallbackException(callback, "Passwords are not asked for")
      }
    }
  }
}
