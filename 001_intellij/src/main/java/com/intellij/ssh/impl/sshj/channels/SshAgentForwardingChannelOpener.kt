package com.intellij.ssh.impl.sshj.channels

import com.intellij.ssh.SshConnectionService
import com.intellij.ssh.impl.sshj.PlatformAgentProxy
import com.intellij.ssh.impl.sshj.SSHJ_LOG
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.SSHPacket
import net.schmizz.sshj.connection.ConnectionException
import net.schmizz.sshj.connection.channel.OpenFailException
import net.schmizz.sshj.connection.channel.direct.Session
import net.schmizz.sshj.connection.channel.direct.SessionChannel
import net.schmizz.sshj.connection.channel.forwarded.AbstractForwardedChannel
import net.schmizz.sshj.connection.channel.forwarded.AbstractForwardedChannelOpener
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/** Opens a session channel and asks the server to forward the agent to it (`auth-agent-req@openssh.com`). */
internal fun SSHClient.startSessionWithAgentForwarding(): Session {
  val session = object : SessionChannel(connection, remoteCharset) {
    fun requestAgentForwarding() {
      try {
        sendChannelRequest("auth-agent-req@openssh.com", true, Buffer.PlainBuffer()).await(conn.timeoutMs.toLong(), TimeUnit.MILLISECONDS)
      }
      catch (e: ConnectionException) {
        SSHJ_LOG.warn("Agent forwarding is refused by $remoteHostname: ${e.message}")
      }
    }
  }
  session.open()
  session.requestAgentForwarding()
  return session
}

/**
 * Serves the server's `auth-agent@openssh.com` channels (`ForwardAgent`) from the local agent: identities are listed
 * and data signed through [PlatformAgentProxy]; other agent requests get a failure answer.
 */
internal class SshAgentForwardingChannelOpener(sshClient: SSHClient,
                                               private val executor: Executor,
                                               private val label: String)
  : AbstractForwardedChannelOpener(CHANNEL_TYPE, sshClient.connection) {

  private class AgentChannel(opener: SshAgentForwardingChannelOpener, recipient: Int, remoteWinSize: Long, remoteMaxPacketSize: Long)
    : AbstractForwardedChannel(opener.conn, CHANNEL_TYPE, recipient, remoteWinSize, remoteMaxPacketSize, "", 0)

  override fun handleOpen(buf: SSHPacket) {
    val channel = AgentChannel(this, buf.readUInt32AsInt(), buf.readUInt32(), buf.readUInt32())
    val connector = SshConnectionService.getInstance().agentProxyConnectorFactory.get()
    if (connector == null) {
      channel.reject(OpenFailException.Reason.CONNECT_FAILED, "No SSH agent")
      return
    }
    SSHJ_LOG.debug("Forwarding agent ${connector.second} to $label")
    conn.attach(channel)
    channel.confirm()
    executor.execute { serve(channel, PlatformAgentProxy(connector.first)) }
  }

  private fun serve(channel: AgentChannel, agent: PlatformAgentProxy) {
    val input = DataInputStream(channel.inputStream)
    val output = channel.outputStream
    try {
      while (true) {
        val length = try {
          input.readInt()
        }
        catch (e: EOFException) {
          break
        }
        if (length !in 1..MAX_PACKET) throw IOException("Bad agent request length $length")
        val request = Buffer.PlainBuffer(ByteArray(length).also { input.readFully(it) })
        val reply = Buffer.PlainBuffer()
        when (request.readByte().toInt()) {
          SSH2_AGENTC_REQUEST_IDENTITIES -> {
            val identities = agent.identities
            reply.putByte(SSH2_AGENT_IDENTITIES_ANSWER).putUInt32(identities.size.toLong())
            for (identity in identities) reply.putBytes(identity.blob).putBytes(identity.comment)
          }
          PlatformAgentProxy.SSH2_AGENTC_SIGN_REQUEST.toInt() -> {
            val signature = agent.sign(request.readBytes(), request.readBytes(), request.readUInt32AsInt())
            if (signature != null) reply.putByte(PlatformAgentProxy.SSH2_AGENT_SIGN_RESPONSE).putBytes(signature)
            else reply.putByte(SSH_AGENT_FAILURE)
          }
          else -> reply.putByte(SSH_AGENT_FAILURE)
        }
        output.write(Buffer.PlainBuffer().putBytes(reply.compactData).compactData)
        output.flush()
      }
    }
    catch (e: Exception) {
      if (channel.isOpen) SSHJ_LOG.warn("Agent forwarding to $label failed", e)
      else SSHJ_LOG.debug("Agent forwarding to $label ended: $e")
    }
    finally {
      try {
        channel.close()
      }
      catch (e: IOException) {
        SSHJ_LOG.debug("Failed to close agent channel: $e")
      }
    }
  }

  override fun toString(): String = "SshAgentForwardingChannelOpener($label)"

  private companion object {
    const val CHANNEL_TYPE = "auth-agent@openssh.com"
    const val MAX_PACKET = 256 * 1024
    const val SSH2_AGENTC_REQUEST_IDENTITIES = 11
    const val SSH2_AGENT_IDENTITIES_ANSWER: Byte = 12
    const val SSH_AGENT_FAILURE: Byte = 5
  }
}
