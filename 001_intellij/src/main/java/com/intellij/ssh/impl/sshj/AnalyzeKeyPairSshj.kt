package com.intellij.ssh.impl.sshj

import com.intellij.ssh.AnalyzeKeyPairResult
import com.intellij.ssh.ValidKeyPair
import net.schmizz.sshj.DefaultConfig
import net.schmizz.sshj.common.Factory
import net.schmizz.sshj.userauth.keyprovider.FileKeyProvider
import net.schmizz.sshj.userauth.keyprovider.KeyProviderUtil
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
  val format = KeyProviderUtil.detectKeyFileFormat(privateKeyFile)
  val provider = Factory.Named.Util.create<FileKeyProvider>(DefaultConfig().fileKeyProviderFactories, format.toString())
                 ?: throw IOException("Unsupported key format: $format")
  var passphraseRequested = false
  provider.init(privateKeyFile, object : PasswordFinder {
    override fun reqPassword(resource: Resource<*>?): CharArray {
      passphraseRequested = true
      return CharArray(0)
    }

    override fun shouldRetry(resource: Resource<*>?): Boolean = false
  })
  try {
    provider.private
  }
  catch (e: Exception) {
    if (passphraseRequested) return ValidKeyPair(true)
    throw e as? IOException ?: IOException(e.message, e)
  }
  return ValidKeyPair(passphraseRequested)
}
