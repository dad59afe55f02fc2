package com.intellij.ssh.impl.sshj

import java.util.function.Function

// The group for an authentication method name seen for the first time; public keys have their own group already.
internal object SshjConnectionUtilAuthenticateClosure2 : (String) -> AuthMethodGroup, Function<String, AuthMethodGroup> {
  override fun invoke(methodName: String): AuthMethodGroup = AuthMethodGroup(methodName == "publickey")

  override fun apply(methodName: String): AuthMethodGroup = invoke(methodName)
}
