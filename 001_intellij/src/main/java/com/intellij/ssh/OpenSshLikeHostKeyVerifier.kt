/*
 * Holds the settings for checking an SSH host key: the known hosts files, a strictness mode,
 * whether to hash known hosts, and two callbacks that each take four strings and decide whether to
 * accept a changed or an unknown key.
 */
package com.intellij.ssh

import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking
import java.io.File

data class OpenSshLikeHostKeyVerifier(val knownHostsFiles: List<File>,
                                      val strictHostKeyChecking: StrictHostKeyChecking,
                                      val hashKnownHosts: Boolean,
                                      val acceptChangedHostKey: (String, String, String, String) -> Boolean,
                                      val acceptUnknownHostKey: (String, String, String, String) -> Boolean,
                                      val allowDialogs: Boolean = true) : SshHostKeyVerifier() {
  /**
   * Chooses both callbacks from allowDialogs: true selects the default accept functions, false
   * selects the decline functions.
   */
  constructor(knownHostsFiles: List<File>,
              strictHostKeyChecking: StrictHostKeyChecking,
              hashKnownHosts: Boolean,
              allowDialogs: Boolean = true)
    : this(knownHostsFiles,
           strictHostKeyChecking,
           hashKnownHosts,
           if (allowDialogs) ::defaultAcceptChangedHostKey else ::declineChangedHostKey,
           if (allowDialogs) ::defaultAcceptUnknownHostKey else ::declineUnknownHostKey)

  init {
    // An empty file list makes construction throw IllegalStateException.
    check(knownHostsFiles.isNotEmpty())
  }

  override fun toString(): String {
    // Each file appears as its knownHostsFileLabel, with the labels joined inside square brackets.
    return "OpenSSH-like host key verifier (knownHostsFile=${knownHostsFiles.joinToString(prefix = "[", postfix = "]") { it.knownHostsFileLabel }}, strictHostKeyChecking=${strictHostKeyChecking.name}, hashKnownHosts=${hashKnownHosts})"
  }
}
