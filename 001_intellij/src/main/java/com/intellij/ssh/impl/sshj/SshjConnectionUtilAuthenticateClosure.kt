package com.intellij.ssh.impl.sshj

// The group for an authentication method name seen for the first time; public keys have their own group already.
internal object SshjConnectionUtilAuthenticateClosure : (String) -> AuthMethodGroup {
  override fun invoke(methodName: String): AuthMethodGroup = AuthMethodGroup(methodName == "publickey")
}
