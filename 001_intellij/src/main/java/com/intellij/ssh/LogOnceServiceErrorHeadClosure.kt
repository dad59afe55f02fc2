package com.intellij.ssh

// Keeps the frames of the code that raised the error: JDK and Kotlin runtime frames say nothing about where.
internal object LogOnceServiceErrorHeadClosure : (StackTraceElement) -> Boolean {
  /**
   * kotlinx. needs its own entry: "kotlin." does not match it.
   */
  private val runtimePrefixes = listOf("java.", "javax.", "jdk.", "sun.", "kotlin.", "kotlinx.")

  override fun invoke(frame: StackTraceElement): Boolean = runtimePrefixes.none { frame.className.startsWith(it) }
}
