package com.intellij.ssh.impl.sshj

// One altered setting in the brief connection info: the default value and the one in effect.
internal object SshjConnectionUtilSetUpSessionForSshJDiffLineClosure : (Triple<String, Any?, Any?>) -> CharSequence {
  override fun invoke(diff: Triple<String, Any?, Any?>): CharSequence = "   ${diff.first}: ${diff.second} -> ${diff.third}"
}
