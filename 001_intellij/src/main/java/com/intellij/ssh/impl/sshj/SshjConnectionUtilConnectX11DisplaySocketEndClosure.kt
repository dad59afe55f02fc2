package com.intellij.ssh.impl.sshj

import com.intellij.ssh.impl.sshj.tunnels.TunnelEnd
import com.intellij.ssh.inputStream
import com.intellij.ssh.outputStream
import java.nio.channels.SocketChannel

/**
 * The X display's end of an X11 tunnel: the connected display socket.
 */
internal class SshjConnectionUtilConnectX11DisplaySocketEndClosure(private val x11Socket: SocketChannel) : () -> TunnelEnd {
  override fun invoke(): TunnelEnd = TunnelEnd(x11Socket.inputStream(), x11Socket.outputStream(), x11Socket)
}
