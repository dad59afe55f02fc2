/*
 * Four ordered lists of algorithm names, for key exchange, host keys, ciphers and MACs, declared
 * as read-only top-level values of the config package. They hold only names and contain no logic.
 * In the key exchange list, ext-info-c is the RFC 8308 marker that the client accepts extension
 * negotiation, not a method the two sides agree on, so it sits at the end.
 */
package com.intellij.ssh.config

// OpenSSH's defaults as far as sshj supports them, most preferred first; a few older ones last for old servers.

val defaultKexAlgorithms: List<String> = listOf(
  "curve25519-sha256", "curve25519-sha256@libssh.org",
  "ecdh-sha2-nistp256", "ecdh-sha2-nistp384", "ecdh-sha2-nistp521",
  "diffie-hellman-group-exchange-sha256",
  "diffie-hellman-group16-sha512", "diffie-hellman-group18-sha512", "diffie-hellman-group14-sha256",
  "diffie-hellman-group14-sha1",
  "ext-info-c",
)

/**
 * Each certificate form comes before its plain key type, and the rsa-sha2 signatures come before
 * ssh-rsa, which signs with SHA-1.
 */
val defaultHostKeyAlgorithms: List<String> = listOf(
  "ssh-ed25519-cert-v01@openssh.com",
  "ecdsa-sha2-nistp256-cert-v01@openssh.com", "ecdsa-sha2-nistp384-cert-v01@openssh.com", "ecdsa-sha2-nistp521-cert-v01@openssh.com",
  "ssh-ed25519", "ecdsa-sha2-nistp256", "ecdsa-sha2-nistp384", "ecdsa-sha2-nistp521",
  "sk-ssh-ed25519@openssh.com", "sk-ecdsa-sha2-nistp256@openssh.com",
  "rsa-sha2-512", "rsa-sha2-256",
  "ssh-rsa-cert-v01@openssh.com", "ssh-rsa",
)

/**
 * Only counter-mode and authenticated ciphers are offered, with no CBC modes.
 */
val defaultCiphers: List<String> = listOf(
  "chacha20-poly1305@openssh.com",
  "aes128-ctr", "aes192-ctr", "aes256-ctr",
  "aes128-gcm@openssh.com", "aes256-gcm@openssh.com",
)

/**
 * The encrypt-then-MAC (-etm) forms come before the plain ones, and each group runs SHA-256,
 * SHA-512, then SHA-1.
 */
val defaultMacs: List<String> = listOf(
  "hmac-sha2-256-etm@openssh.com", "hmac-sha2-512-etm@openssh.com", "hmac-sha1-etm@openssh.com",
  "hmac-sha2-256", "hmac-sha2-512", "hmac-sha1",
)
