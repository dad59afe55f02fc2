/*
 * Parses Base64 text into a PublicKey using sshj's Buffer key reader.
 */
package com.intellij.ssh.impl.sshj

import java.security.PublicKey
import java.util.Base64
import net.schmizz.sshj.common.Buffer

// Decodes a Base64-encoded SSH public key blob.
internal object SshjConnectionUtilReadPublicKeyFileDecodeKeyClosure : (String) -> PublicKey {
  override fun invoke(encodedPublicKey: String): PublicKey {
    // Malformed Base64 makes decode throw IllegalArgumentException.
    return Buffer.PlainBuffer(Base64.getDecoder().decode(encodedPublicKey)).readPublicKey()
  }
}
