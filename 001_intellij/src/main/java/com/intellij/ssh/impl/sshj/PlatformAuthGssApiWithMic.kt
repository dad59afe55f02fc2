package com.intellij.ssh.impl.sshj

import net.schmizz.sshj.common.SSHPacket
import net.schmizz.sshj.userauth.method.AuthGssApiWithMic
import org.ietf.jgss.Oid
import javax.security.auth.login.LoginContext
import javax.security.auth.login.LoginException

/**
 * GSSAPI authentication that logs in through [loginContext] (Kerberos ticket cache) before its first request;
 * when that fails, GSSAPI looks for credentials on its own.
 */
internal class PlatformAuthGssApiWithMic(private val loginContext: LoginContext, mechanismOids: List<Oid>)
  : AuthGssApiWithMic(loginContext, mechanismOids) {
  /**
   * Login is attempted once per instance, even if buildReq runs again.
   */
  private var loginTried = false

  override fun buildReq(): SSHPacket {
    if (!loginTried) {
      loginTried = true
      try {
        loginContext.login()
      }
      catch (e: LoginException) {
        // A failed login is only logged; the request is built anyway.
        SSHJ_LOG.info("GSSAPI login failed: $e")
      }
    }
    return super.buildReq()
  }
}
