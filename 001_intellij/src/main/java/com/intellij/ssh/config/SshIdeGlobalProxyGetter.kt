package com.intellij.ssh.config

import com.intellij.credentialStore.Credentials
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.net.HttpConfigurable

/** Turns the IDE-wide proxy settings into a proxy for SSH connections. */
@Service
class SshIdeGlobalProxyGetter {
  /** The IDE-wide HTTP or SOCKS proxy, or null when the IDE uses none. */
  fun getIdeWideProxy(host: String, port: Int): SshProxyConfig? {
    val settings = HttpConfigurable.getInstance()
    // With the IDE proxy off, no proxy is returned whatever the host.
    if (!settings.USE_HTTP_PROXY) return null
    // Credentials only when proxy authentication is on; the password is read in plain form.
    val credentials = if (settings.PROXY_AUTHENTICATION) Credentials(settings.proxyLogin, settings.plainProxyPassword) else null
    // The SOCKS flag picks SOCKS; otherwise HTTP.
    return if (settings.PROXY_TYPE_IS_SOCKS) SshProxyConfig.SOCKS(settings.PROXY_HOST, settings.PROXY_PORT, credentials)
    else SshProxyConfig.HTTP(settings.PROXY_HOST, settings.PROXY_PORT, credentials)
  }

  companion object {
    /**
     * An application-level service.
     */
    fun getInstance(): SshIdeGlobalProxyGetter = service<SshIdeGlobalProxyGetter>()
  }
}
