// Stand-in for the host IDE platform API.
package com.intellij.remote

import java.time.Duration

/** Connection settings a saved configuration changes; null means "not changed". */
data class SshConnectionConfigPatch(
  var hostKeyVerifier: HostKeyVerifier? = null,
  var serverAliveInterval: Duration? = null,
  var proxyParams: ProxyParams? = null,
) {
  fun deepCopy(): SshConnectionConfigPatch =
    copy(hostKeyVerifier = hostKeyVerifier?.copy(), proxyParams = proxyParams?.run { copy(authData = authData?.copy()) })

  data class HostKeyVerifier(
    var hashKnownHosts: Boolean? = null,
    var strictHostKeyChecking: StrictHostKeyChecking? = null,
  ) {
    enum class StrictHostKeyChecking { YES, ACCEPT_NEW, NO, ASK }
  }

  data class ProxyParams(
    var proxyHost: String = "",
    var proxyPort: Int = -1,
    var proxyType: Type = Type.NO_PROXY,
    var authData: ProxyAuthData? = null,
  ) {
    enum class Type { NO_PROXY, HTTP, SOCKS, IDE_WIDE_PROXY }

    data class ProxyAuthData(
      val username: String = "",
      val password: String = "",
      val authType: ProxyAuthType = ProxyAuthType.NO_AUTHORIZATION,
    ) {
      enum class ProxyAuthType { NO_AUTHORIZATION, USER_AND_PASSWORD }
    }
  }
}
