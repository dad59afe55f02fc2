package com.intellij.ssh

import com.intellij.remote.AuthType
import com.intellij.remote.RemoteCredentials

/** The OpenSSH config applies when the credentials authenticate through it or force its use. */
fun RemoteCredentials.shouldUseOpenSshConfig(): Boolean = authType == AuthType.OPEN_SSH || isOpenSshConfigUsageForced
