/*
 * Converts a HostKeyVerifier to and from a two-element structure with kotlinx.serialization. The
 * descriptor's element order fixes the indices 0 and 1 that both directions use. serialize writes
 * only the fields that are non-null. deserialize starts from a default HostKeyVerifier and fills
 * fields as their indices arrive. It maps the strict-checking text back to the enum without regard
 * to case or surrounding spaces.
 */
package com.intellij.ssh.ui.unified

import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier
import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking.ACCEPT_NEW
import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking.ASK
import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking.NO
import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking.YES
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

internal object HostKeyVerifierSerializer : KSerializer<HostKeyVerifier> {
  override val descriptor: SerialDescriptor = buildClassSerialDescriptor("HostKeyVerifier") {
    element("hashKnownHosts", Boolean.serializer().descriptor)
    element("strictHostKeyChecking", String.serializer().descriptor)
  }

  /**
   * A null field is not written at all, so decoding such output leaves that field at the default
   * HostKeyVerifier's value.
   */
  override fun serialize(encoder: Encoder, value: HostKeyVerifier) = encoder.encodeStructure(descriptor) {
    value.hashKnownHosts?.let { encodeBooleanElement(descriptor, HASH_KNOWN_HOSTS_INDEX, it) }
    // The enum's name is written, for example ACCEPT_NEW. On reading it is lowercased to
    // "accept_new" and matched back to ACCEPT_NEW.
    value.strictHostKeyChecking?.let { encodeStringElement(descriptor, STRICT_HOST_KEY_CHECKING_INDEX, it.name) }
  }

  override fun deserialize(decoder: Decoder): HostKeyVerifier = HostKeyVerifier().apply {
    decoder.decodeStructure(descriptor) {
      while (true) {
        // Elements may come in any order or be absent. The loop ends only on DECODE_DONE.
        when (val index = decodeElementIndex(descriptor)) {
          CompositeDecoder.DECODE_DONE -> break
          HASH_KNOWN_HOSTS_INDEX -> hashKnownHosts = decodeBooleanElement(descriptor, index)
          STRICT_HOST_KEY_CHECKING_INDEX -> {
            // Trimming and lowercasing lets " YES " and "yes" both map to YES.
            strictHostKeyChecking = when (val option = decodeStringElement(descriptor, index).trim().lowercase()) {
              "yes" -> YES
              "no" -> NO
              "ask" -> ASK
              "accept_new" -> ACCEPT_NEW
              else -> {
                // Text that matches no option is logged and read as ASK instead of failing the
                // decode.
                LOG.warn("Error - unknown strict host key option $option")
                ASK
              }
            }
          }
          else -> LOG.warn("Error while deserializing host key verifier - unknown index $index")
        }
      }
    }
  }

  private const val HASH_KNOWN_HOSTS_INDEX = 0
  private const val STRICT_HOST_KEY_CHECKING_INDEX = 1
}
