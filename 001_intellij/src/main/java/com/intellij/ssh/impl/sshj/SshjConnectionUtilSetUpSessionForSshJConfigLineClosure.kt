package com.intellij.ssh.impl.sshj

// One line of the full connection config in the debug log: "name: value".
internal object SshjConnectionUtilSetUpSessionForSshJConfigLineClosure : (Pair<String, Any?>) -> CharSequence {
  override fun invoke(pair: Pair<String, Any?>): CharSequence = "${pair.first}: ${pair.second}"
}
