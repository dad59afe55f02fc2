package com.intellij.ssh

/** What a private key file turned out to be. */
sealed class AnalyzeKeyPairResult

data class ValidKeyPair(val encrypted: Boolean) : AnalyzeKeyPairResult()

/**
 * The reason text may be null.
 */
data class InvalidKeyPair(val reason: String?) : AnalyzeKeyPairResult()
