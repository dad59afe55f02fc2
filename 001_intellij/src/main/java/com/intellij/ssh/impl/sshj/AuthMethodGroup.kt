package com.intellij.ssh.impl.sshj

import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.Service
import net.schmizz.sshj.userauth.UserAuthException
import net.schmizz.sshj.userauth.method.AuthMethod

/**
 * The candidates of one authentication method name, tried in order. Several public keys form one
 * group: the next key is tried as long as the server still offers `publickey`.
 */
internal class AuthMethodGroup(val isPublicKey: Boolean) {
  /**
   * WASTED means no candidate was left, so nothing was tried.
   */
  enum class AuthResult { SUCCESS, PARTIAL_SUCCESS, FAILURE, WASTED }

  private val methods = ArrayDeque<AuthMethod>()

  fun add(method: AuthMethod) {
    methods.addLast(method)
  }

  fun authenticate(briefInfo: StringBuilder, client: SSHClient, user: String): AuthResult {
    if (methods.isEmpty()) return AuthResult.WASTED
    while (methods.isNotEmpty()) {
      // Candidates are removed as they are tried, so a later call continues with the rest or
      // returns WASTED.
      val method = methods.removeFirst()
      briefInfo.append("\n * Trying ${method.descriptiveName}")
      val success = try {
        client.userAuth.authenticate(user, client.connection as Service, method, client.transport.timeoutMs)
      }
      catch (e: UserAuthException) {
        briefInfo.append(": $e")
        false
      }
      when {
        success -> {
          briefInfo.append(": success")
          return AuthResult.SUCCESS
        }
        // The server accepted this method but wants another one, so this group stops.
        client.userAuth.hadPartialSuccess() -> {
          briefInfo.append(": partial success")
          return AuthResult.PARTIAL_SUCCESS
        }
        else -> briefInfo.append(": failure")
      }
      // A group other than publickey stops after one failure and keeps its remaining candidates
      // for a later call.
      if (!isPublicKey || "publickey" !in client.userAuth.allowedMethods) break
    }
    return AuthResult.FAILURE
  }
}
