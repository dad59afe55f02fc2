package com.intellij.ssh.config

/** A TCP forwarding: connections to [bindAddress]:[bindPort] on one side go to [host]:[port] from the other. */
data class OpenSshConfigForwardInfo(val bindAddress: String, val bindPort: Int, val host: String, val port: Int)
