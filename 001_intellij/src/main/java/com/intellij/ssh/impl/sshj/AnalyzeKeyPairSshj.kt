package com.intellij.ssh.impl.sshj

import com.intellij.ssh.AnalyzeKeyPairResult
import com.intellij.ssh.ValidKeyPair
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.userauth.password.PasswordFinder
import net.schmizz.sshj.userauth.password.Resource
import java.io.File
import java.io.IOException

/**
 * Reads the key with an empty passphrase: a key that asks for one is encrypted. A file that is no
 * key, or cannot be read, throws IOException.
 */
@Throws(IOException::class)
fun analyzeKeyPairSshj(privateKeyFile: File): AnalyzeKeyPairResult {
  var passphraseRequested = false
  val provider = SSHClient().loadKeys(privateKeyFile.path, object : PasswordFinder {
    override fun reqPassword(resource: Resource<*>?): CharArray {
      passphraseRequested = true
      return CharArray(0)
    }

    override fun shouldRetry(resource: Resource<*>?): Boolean = false
  })
  try {
    // Reading the private key makes sshj parse it and, if needed, decrypt it with the empty
    // passphrase.
    provider.private
  }
  catch (e: Exception) {
    // Failing after a passphrase request means the key is encrypted, so it is reported as valid.
    if (passphraseRequested) return ValidKeyPair(true)
    throw e as? IOException ?: IOException(e.message, e)
  }
  // A key that asked for a passphrase but accepted the empty one is still reported as encrypted.
  return ValidKeyPair(passphraseRequested)
}
