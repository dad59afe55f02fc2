package com.intellij.ssh.config

/** Every setting by name, in declaration order. */
fun SshConnectionConfig.toPairs(): List<Pair<String, Any?>> = listOf(
  "authMethods" to authMethods,
  "ciphers" to ciphers,
  "compression" to compression,
  "connectTimeout" to connectTimeout,
  "forwardAgent" to forwardAgent,
  "environmentVariables" to environmentVariables,
  "host" to host,
  "hostKeyAlgorithms" to hostKeyAlgorithms,
  "hostKeyVerifier" to hostKeyVerifier,
  "identityAgent" to identityAgent,
  "initialLocalTcpForwardings" to initialLocalTcpForwardings,
  "initialRemoteTcpForwardings" to initialRemoteTcpForwardings,
  "kexAlgorithms" to kexAlgorithms,
  "macs" to macs,
  "port" to port,
  "proxyConfig" to proxyConfig,
  "serverAlive" to serverAlive,
  "user" to user,
  "x11Forwarding" to x11Forwarding,
)

/** The settings that differ: name, value in [a], value in [b]. */
fun sshConnectionConfigDiff(a: SshConnectionConfig, b: SshConnectionConfig): List<Triple<String, Any?, Any?>> =
  a.toPairs().zip(b.toPairs())
    .filter { (old, new) -> old.second != new.second }
    .map { (old, new) -> Triple(old.first, old.second, new.second) }
