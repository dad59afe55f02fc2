package com.intellij.ssh.config

import java.time.Duration

/** Keep-alive: a request every [interval]; the connection is dropped after [countMax] unanswered ones. */
data class ServerAlive(val interval: Duration, val countMax: Int)
