// Stand-in for the host IDE platform API.
package com.intellij.credentialStore

data class CredentialAttributes @JvmOverloads constructor(
  val serviceName: String,
  val userName: String? = null,
  val isPasswordMemoryOnly: Boolean = false,
)
