package com.intellij.ssh.impl.sshj

import net.schmizz.sshj.DefaultConfig

// A fresh sshj client config that logs through DimmedLogger.
internal object SshjConnectionUtilSetUpSessionForSshJClientConfigClosure : () -> DefaultConfig {
  override fun invoke(): DefaultConfig = DefaultConfig().apply { loggerFactory = DimmedLogger.Factory }
}
