// Stand-in for the host IDE platform API.
package com.intellij.credentialStore

data class Credentials(val userName: String?, val password: String?) {
  constructor(userName: String?, password: CharArray?) : this(userName, password?.let { String(it) })

  fun getPasswordAsString(): String? = password
}
