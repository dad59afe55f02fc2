/*
 * Decides whether a server's host key is trusted by looking it up in the configured known_hosts
 * files, which are reread on every call. A matching entry accepts at once. An entry for the same
 * host and key type with another key counts as a changed key, and no entry at all counts as an
 * unknown key. StrictHostKeyChecking then rejects, accepts or asks through the verifier callbacks.
 * Accepted keys are written back, hashed when hashKnownHosts is set, and read or write failures
 * are only logged.
 */
package com.intellij.ssh

import com.intellij.openapi.diagnostic.logger
import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking
import com.intellij.util.SystemProperties
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import net.schmizz.sshj.transport.verification.OpenSSHKnownHosts
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private val LOG = logger<OpenSshLikeHostKeyVerifierImpl>()

/** The file path with the home directory shown as `~`. */
val File.knownHostsFileLabel: String
  get() {
    // Only paths under home plus a separator are shortened: with home /home/u,
    // /home/u/.ssh/known_hosts becomes ~/.ssh/known_hosts, but /home/user2/x stays as it is.
    val home = SystemProperties.getUserHome()
    return if (path.startsWith(home + File.separator)) "~" + path.substring(home.length) else path
  }

/**
 * Checks host keys against the known_hosts files the way OpenSSH does; new keys are written to the first file.
 */
class OpenSshLikeHostKeyVerifierImpl(private val verifier: OpenSshLikeHostKeyVerifier) : HostKeyVerifier {
  /**
   * Unreadable files are skipped with a warning, so the others are still consulted.
   */
  private fun load(): List<OpenSSHKnownHosts> = verifier.knownHostsFiles.mapNotNull { file ->
    try {
      OpenSSHKnownHosts(file)
    }
    catch (e: IOException) {
      LOG.warn("Failed to read known hosts file $file", e)
      null
    }
  }

  override fun verify(hostname: String, port: Int, key: PublicKey): Boolean {
    val type = KeyType.fromKey(key)
    // Key types sshj cannot name are rejected outright.
    if (type == KeyType.UNKNOWN) return false
    val host = hostEntryName(hostname, port)
    val knownHosts = load()
    var changedIn: OpenSSHKnownHosts? = null
    for (file in knownHosts) {
      for (entry in file.entries()) {
        if (!entry.appliesTo(type, host)) continue
        if (entry.verify(key)) return true
        // Remembers the first file with a mismatching entry but keeps scanning, so a matching
        // entry in any later file still accepts.
        changedIn = changedIn ?: file
      }
    }
    val fingerprint = sha256Fingerprint(key)
    val strict = verifier.strictHostKeyChecking
    if (changedIn != null) {
      val path = changedIn.file.path
      LOG.warn("Host key for $host has changed (new key $type $fingerprint, known hosts file $path)")
      return when (strict) {
        // ACCEPT_NEW trusts unseen hosts only, never a changed key.
        StrictHostKeyChecking.YES, StrictHostKeyChecking.ACCEPT_NEW -> false
        StrictHostKeyChecking.NO -> true
        StrictHostKeyChecking.ASK ->
          verifier.acceptChangedHostKey(host, type.toString(), fingerprint, path).also { accepted ->
            if (accepted) {
              // Removes every entry of this host and key type before adding the new one, so the
              // file does not keep both keys.
              changedIn.entries().removeIf { it.appliesTo(type, host) }
              changedIn.entries().add(newEntry(host, type, key))
              // The answer stands even if writing fails.
              writeSafely(changedIn.file) { changedIn.write() }
            }
          }
      }
    }
    // An unknown key is recorded in the first configured file; first() throws if the list is
    // empty.
    val file = verifier.knownHostsFiles.first()
    val accepted = when (strict) {
      StrictHostKeyChecking.YES -> false
      // NO and ACCEPT_NEW both store the new key.
      StrictHostKeyChecking.ACCEPT_NEW, StrictHostKeyChecking.NO -> true
      StrictHostKeyChecking.ASK -> verifier.acceptUnknownHostKey(host, type.toString(), fingerprint, file.path)
    }
    if (accepted) {
      writeSafely(file) {
        // Creates missing parent directories so that the first entry can create the file.
        file.absoluteFile.parentFile?.mkdirs()
        OpenSSHKnownHosts(file).write(newEntry(host, type, key))
      }
    }
    else {
      LOG.warn("Host key for $host is unknown and is not accepted ($type $fingerprint)")
    }
    return accepted
  }

  /**
   * Merges the algorithms from all readable files, in file order, without duplicates.
   */
  override fun findExistingAlgorithms(hostname: String, port: Int): List<String> =
    load().flatMap { it.findExistingAlgorithms(hostname, port) }.distinct()

  private fun newEntry(host: String, type: KeyType, key: PublicKey): OpenSSHKnownHosts.HostEntry =
    OpenSSHKnownHosts.HostEntry(null, if (verifier.hashKnownHosts) hashHost(host) else host, type, key)

  /**
   * Catches only IOException, logging it so that a failed write does not fail the verification.
   */
  private inline fun writeSafely(file: File, write: () -> Unit) {
    try {
      write()
    }
    catch (e: IOException) {
      LOG.warn("Failed to write known hosts file $file", e)
    }
  }

  override fun toString(): String = "OpenSshLikeHostKeyVerifierImpl($verifier)"
}

/** The host as OpenSSH writes it: lowercase, `[host]:port` for a port other than 22. */
private fun hostEntryName(hostname: String, port: Int): String =
  hostname.lowercase().let { if (port != 22) "[$it]:$port" else it }

/** `|1|salt|hash`, the HMAC-SHA1 of the host keyed with a random salt, as `HashKnownHosts yes` writes it. */
private fun hashHost(host: String): String {
  // Draws a fresh 20-byte salt for each entry, so the same host hashes differently on each line.
  val salt = ByteArray(20).also { SecureRandom().nextBytes(it) }
  val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(salt, "HmacSHA1")) }
  val encoder = Base64.getEncoder()
  return "|1|${encoder.encodeToString(salt)}|${encoder.encodeToString(mac.doFinal(host.toByteArray()))}"
}

private fun sha256Fingerprint(key: PublicKey): String {
  // Hashes the SSH wire encoding of the key and formats it OpenSSH style: "SHA256:" plus unpadded
  // base64.
  val blob = Buffer.PlainBuffer().putPublicKey(key).compactData
  return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(blob))
}
