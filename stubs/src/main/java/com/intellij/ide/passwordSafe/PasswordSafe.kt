// Stand-in for the host IDE platform API.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import java.util.concurrent.ConcurrentHashMap

/** Keeps credentials in memory, by service and user name; memory-only entries are kept the same way. */
class PasswordSafe private constructor() {
  /**
   * Lost at exit, unlike the platform's default store, which persists.
   */
  private val store = ConcurrentHashMap<Pair<String, String?>, Credentials>()

  companion object {
    @JvmStatic
    val instance: PasswordSafe = PasswordSafe()
  }

  fun get(attributes: CredentialAttributes): Credentials? = store[attributes.serviceName to attributes.userName]

  fun set(attributes: CredentialAttributes, credentials: Credentials?) {
    val key = attributes.serviceName to attributes.userName
    if (credentials == null) store.remove(key) else store[key] = credentials
  }
}
