/*
 * Lets bytes already read from a stream be pushed back: the public, mutable prefix queue is served
 * before the delegate.
 */
package com.intellij.ssh

import java.io.InputStream

/** Reads the bytes of [prefix] first, then those of the wrapped stream. */
class PrependingInputStream(private val delegate: InputStream) : InputStream() {
  val prefix: ArrayDeque<Byte> = ArrayDeque()

  override fun read(): Int = prefix.removeFirstOrNull()?.let { it.toInt() and 0xff } ?: delegate.read()

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    // A bulk read returns only prefix bytes, possibly fewer than len, and never mixes delegate
    // bytes into the same call.
    if (prefix.isEmpty() || len == 0) return delegate.read(b, off, len)
    var count = 0
    while (count < len && prefix.isNotEmpty()) {
      b[off + count++] = prefix.removeFirst()
    }
    return count
  }

  override fun available(): Int = prefix.size + delegate.available()

  override fun close() {
    delegate.close()
  }
}
