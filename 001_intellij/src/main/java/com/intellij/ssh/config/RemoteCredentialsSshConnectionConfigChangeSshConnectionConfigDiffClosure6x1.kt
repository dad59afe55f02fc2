package com.intellij.ssh.config

// One line of a config diff for the debug log: " * name: old -> new".
internal object RemoteCredentialsSshConnectionConfigChangeSshConnectionConfigDiffClosure6x1 : (Triple<String, Any?, Any?>) -> CharSequence {
  override fun invoke(diff: Triple<String, Any?, Any?>): CharSequence {
    val (name, old, new) = diff
    return " * $name: $old -> $new"
  }
}
