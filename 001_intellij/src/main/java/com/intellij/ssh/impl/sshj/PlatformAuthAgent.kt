/*
 * Replaces the agent method of jsch-agentproxy's sshj binding so each key chooses its algorithm
 * name and signature flags. Only the server's USERAUTH_60 reply (PK_OK, which accepts the offered
 * key) is answered here; every other message goes to the parent class.
 */
package com.intellij.ssh.impl.sshj

import com.jcraft.jsch.agentproxy.Identity
import com.jcraft.jsch.agentproxy.sshj.AuthAgent
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.Message
import net.schmizz.sshj.common.SSHPacket
import net.schmizz.sshj.userauth.UserAuthException

/**
 * Public key authentication with a key held by the agent. RSA keys are offered as `rsa-sha2-512`, since servers
 * refuse SHA-1 `ssh-rsa` signatures nowadays.
 */
internal class PlatformAuthAgent(private val agent: PlatformAgentProxy, private val identity: Identity) : AuthAgent(agent, identity) {
  /**
   * The key blob starts with its type string. An "ssh-ed25519" key keeps that name and flag 0.
   * "ssh-rsa" becomes "rsa-sha2-512" with flag 4, so the agent signs with SHA-512.
   */
  private val keyType = Buffer.PlainBuffer(identity.blob).readString()
  private val algorithm = if (keyType == "ssh-rsa") "rsa-sha2-512" else keyType
  private val flags = if (keyType == "ssh-rsa") PlatformAgentProxy.SSH_AGENT_RSA_SHA2_512 else 0

  override fun putPubKey(reqBuf: SSHPacket): SSHPacket = reqBuf.putString(algorithm).putBytes(identity.blob)

  override fun handle(cmd: Message, buf: SSHPacket) {
    if (cmd != Message.USERAUTH_60) {
      super.handle(cmd, buf)
      return
    }
    val request = putPubKey(SSHPacket(Message.USERAUTH_REQUEST)
                              .putString(params.username)
                              .putString(params.nextServiceName)
                              .putString(name)
                              .putBoolean(true))
    // As the publickey method requires, the agent signs the session ID followed by the whole
    // request. The same request, with the signature appended, is then sent.
    val dataToSign = Buffer.PlainBuffer().putString(params.transport.sessionID).putBuffer(request).compactData
    // A null from sign stands for both a refusal and an unreachable agent; either ends this
    // attempt with UserAuthException.
    val signature = agent.sign(identity.blob, dataToSign, flags) ?: throw UserAuthException("The agent refused to sign with $this")
    params.transport.write(request.putBytes(signature))
  }

  override fun toString(): String = "publickey from agent $keyType ${String(identity.comment)}"
}
