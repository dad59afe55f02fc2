package com.intellij.ssh.config

// One line of a config diff for the debug log: " * name: old -> new".
internal object RemoteCredentialsSshConnectionConfigChangeSshConnectionConfigDiffClosure : (Triple<String, Any?, Any?>) -> CharSequence by SshConnectionConfigServiceGetDiffClosure
