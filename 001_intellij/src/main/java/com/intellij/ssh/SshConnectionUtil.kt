package com.intellij.ssh

/** Turns connection failures into text for the user. */
object SshConnectionUtil {
  /**
   * The first non-blank message along the cause chain, or null when there is none; with
   * [withCauses], the distinct messages of the whole chain joined by ": ".
   */
  @JvmStatic
  fun getMessage(exception: Throwable, withCauses: Boolean): String? {
    // Stops at a throwable that names itself as its cause.
    val messages = generateSequence(exception) { it.cause.takeIf { cause -> cause !== it } }
      .mapNotNull { it.message?.trim()?.takeIf(String::isNotEmpty) }
      .distinct()
      .toList()
    // "a" caused by "a" caused by " b " gives "a: b" with causes, "a" without.
    return if (withCauses) messages.joinToString(": ").ifEmpty { null } else messages.firstOrNull()
  }
}
