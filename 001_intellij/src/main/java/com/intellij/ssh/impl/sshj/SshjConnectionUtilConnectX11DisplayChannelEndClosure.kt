package com.intellij.ssh.impl.sshj

import com.intellij.ssh.impl.sshj.tunnels.TunnelEnd
import net.schmizz.sshj.connection.channel.Channel

/**
 * The server's end of an X11 tunnel: the forwarded `x11` channel.
 */
internal class SshjConnectionUtilConnectX11DisplayChannelEndClosure(private val channel: Channel.Forwarded) : () -> TunnelEnd {
  override fun invoke(): TunnelEnd = TunnelEnd(channel.inputStream, channel.outputStream, channel)
}
