/*
 * Lists SSH backend libraries; get always answers SSHJ, the only one.
 */
package com.intellij.ssh

enum class SshBackendLibrary {
  SSHJ;

  companion object {
    @JvmStatic
    fun get(): SshBackendLibrary = SSHJ
  }
}
