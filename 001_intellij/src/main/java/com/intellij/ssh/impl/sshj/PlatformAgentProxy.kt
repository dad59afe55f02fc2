package com.intellij.ssh.impl.sshj

import com.jcraft.jsch.agentproxy.AgentProxy
import com.jcraft.jsch.agentproxy.AgentProxyException
import com.jcraft.jsch.agentproxy.Buffer
import com.jcraft.jsch.agentproxy.Connector

/**
 * An agent client that also passes signature flags, so that RSA keys can sign with SHA-2 (`rsa-sha2-256/512`),
 * and tells a refused signature apart.
 */
class PlatformAgentProxy(private val agentConnector: Connector) : AgentProxy(agentConnector) {
  /** The agent's signature blob, or null when the agent refuses or cannot be reached. */
  @Synchronized
  fun sign(blob: ByteArray, data: ByteArray, flags: Int): ByteArray? {
    // Type byte, then blob and data as strings with 4-byte lengths, then 4-byte flags. Example:
    // blob 279 and data 100 give 1+4+279+4+100+4 = 392.
    val length = 1 + 4 + blob.size + 4 + data.size + 4
    val buffer = Buffer(4 + length + 1024)
    buffer.putInt(length)
    buffer.putByte(SSH2_AGENTC_SIGN_REQUEST)
    buffer.putString(blob)
    buffer.putString(data)
    buffer.putInt(flags)
    try {
      agentConnector.query(buffer)
    }
    catch (e: AgentProxyException) {
      SSHJ_LOG.warn("Failed to query the SSH agent ${agentConnector.name}: ${e.message}")
      return null
    }
    // Any other reply type, such as a failure, yields null.
    return if (buffer.getByte() == SSH2_AGENT_SIGN_RESPONSE.toInt()) buffer.getString() else null
  }

  companion object {
    const val SSH2_AGENTC_SIGN_REQUEST: Byte = 13
    const val SSH2_AGENT_SIGN_RESPONSE: Byte = 14
    /**
     * This flag value asks the agent for an rsa-sha2-512 signature.
     */
    const val SSH_AGENT_RSA_SHA2_512 = 4
  }
}
