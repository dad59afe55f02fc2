package com.intellij.ssh.impl.sshj

import net.schmizz.sshj.Config
import net.schmizz.sshj.SSHClient

/** The sshj client the platform connects with; its string names the peer for logs. */
internal class PlatformSSHClient(config: Config) : SSHClient(config) {
  override fun toString(): String =
    if (isConnected) "PlatformSSHClient(${remoteHostname}:${remotePort})" else "PlatformSSHClient(not connected)"
}
