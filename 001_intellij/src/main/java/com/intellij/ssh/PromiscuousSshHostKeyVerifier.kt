package com.intellij.ssh

/**
 * Sealed, so every verifier kind is declared in this package.
 */
sealed class SshHostKeyVerifier

/** Accepts every host key. */
data object PromiscuousSshHostKeyVerifier : SshHostKeyVerifier()
