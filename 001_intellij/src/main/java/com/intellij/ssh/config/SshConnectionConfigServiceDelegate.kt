/*
 * Builds a host's base connection config from one of three sources: built-in defaults, the service
 * that reads the config through `ssh -G`, or a parse of `~/.ssh/config` text on the legacy path.
 */
package com.intellij.ssh.config

import com.intellij.ssh.getHomeSshDirectory
import java.nio.file.Files

/** The config before modifiers: defaults, or the OpenSSH config read by the backend the advanced setting names. */
class SshConnectionConfigServiceDelegate : SshConnectionConfigService.Delegate {
  override fun get(host: String, useOpenSshConfig: Boolean): SshConnectionConfig {
    // Without the OpenSSH config, only the host is set before the default keys step.
    if (!useOpenSshConfig) return SshConnectionConfig(host).addDefaultPrivateKeysIfNeeded()
    return when (SshConnectionConfigService.getInstance().getKind()) {
      SshConnectionConfigService.Kind.OPENSSH -> OpenSshConfigViaToolService.getInstance().get(host)
      SshConnectionConfigService.Kind.LEGACY -> {
        val configFile = getHomeSshDirectory().resolve("config")
        // A missing or non-regular config file reads as empty text, so the legacy parse still
        // runs.
        val config = if (Files.isRegularFile(configFile)) Files.readString(configFile) else ""
        applyJschBasedOpenSshConfig(SshConnectionConfig(host), config).addDefaultPrivateKeysIfNeeded()
      }
    }
  }
}
