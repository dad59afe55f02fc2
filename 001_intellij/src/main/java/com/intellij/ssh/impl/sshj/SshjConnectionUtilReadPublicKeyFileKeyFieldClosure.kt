package com.intellij.ssh.impl.sshj

// The Base64 key field of a `.pub` file line ("<type> <key> [comment]"); null for blank and comment lines.
internal object SshjConnectionUtilReadPublicKeyFileKeyFieldClosure : (String) -> String? {
  override fun invoke(line: String): String? {
    val trimmed = line.trim()
    if (trimmed.isEmpty() || trimmed.startsWith("#")) return null
    return trimmed.split(Regex("\\s+")).getOrNull(1)
  }
}
