/*
 * Reads a sudo session's output and recognizes the configured prompt, the success boundary and the
 * retry message, answering each prompt with a password from the provider. doWork reads into a
 * small buffer, and matchBytesAndChooseNewState checks the buffered bytes against the patterns
 * allowed in the current state. A full match is consumed and switches the state, a partial match
 * keeps reading, and anything else terminates. Unconsumed bytes are pushed back to the front of
 * the PrependingInputStream, so the caller gets the remaining output intact in the result.
 */
package com.intellij.ssh

import java.io.InputStream
import java.io.OutputStream
import kotlin.math.max
import kotlin.math.min
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class SudoPromptFiniteStateMachine(
  val outputStream: OutputStream,
  inputStream: InputStream,
  private val hasPty: Boolean,
  runViaSudoInfo: RunViaSudoInfo,
  private val passwordProvider: PasswordStringProvider
) {
  private val sudoPromptBytes = runViaSudoInfo.sudoPrompt.toByteArray(Charsets.US_ASCII)
  private val successBoundaryBytes = runViaSudoInfo.successBoundary.toByteArray(Charsets.US_ASCII)
  private var state: State = State.MaybeAskPassword
  private val prependingInputStream = PrependingInputStream(inputStream)
  /**
   * Sized to the longest pattern, so any pattern can be buffered in full before it is compared.
   */
  private val readBuffer = ByteArray(max(sudoPromptBytes.size, max(successBoundaryBytes.size, TRY_AGAIN.size)))
  private var readBufferSize = 0

  fun doWork(): SudoPromptFiniteStateMachineResult {
    var lastPasswordWasWrong = false
    while (state != State.Success && state != State.Terminated) {
      // This holds because a partial match leaves fewer bytes than its pattern, a full match
      // empties the buffer, and termination ends the loop.
      assert(readBufferSize < readBuffer.size) { "$readBufferSize < ${readBuffer.size}" }
      val readBytesInThisIteration = prependingInputStream.read(
        readBuffer, readBufferSize,
        // Read at least one byte, but no more than is available and fits into the buffer.
        min(max(1, prependingInputStream.available()), readBuffer.size - readBufferSize)
      )
      // End of stream before success counts as failure.
      if (readBytesInThisIteration < 0) {
        state = State.Terminated
        continue
      }

      readBufferSize += readBytesInThisIteration

      when (state) {
        State.MaybeAskPassword -> matchBytesAndChooseNewState(
          sudoPromptBytes to {
            // Tells the provider whether this prompt follows a rejected password.
            val password = passwordProvider.provide(lastPasswordWasWrong)
            if (password != null) {
              outputStream.write((password + "\n").toByteArray())
              outputStream.flush()
              // With a pty, a CR LF is expected after the password line, and expectChar throws on
              // any other byte.
              if (hasPty) {
                expectChar('\r')
                expectChar('\n')
              }
              State.MaybeTryAgain
            }
            else {
              // A null password means giving up.
              State.Terminated
            }
          },
          successBoundaryBytes to {
            // Consumes the boundary's line ending so the returned stream starts right after it.
            if (hasPty) {
              expectChar('\r')
            }
            expectChar('\n')
            State.Success
          }
        )
        State.MaybeTryAgain -> matchBytesAndChooseNewState(
          TRY_AGAIN to {
            passwordProvider.previousPasswordWasWrong()
            if (hasPty) {
              expectChar('\r')
            }
            expectChar('\n')
            State.MaybeAskPassword.also {
              lastPasswordWasWrong = true
            }
          },
          successBoundaryBytes to {
            if (hasPty) {
              expectChar('\r')
            }
            expectChar('\n')
            State.Success
          }
        )
        // Unreachable, because the loop exits once either final state is reached.
        State.Success, State.Terminated -> throw IllegalStateException("Bug. This line should not be executed.")
      }
    }

    // Returns bytes that were read but not consumed, such as the bytes left when matching fails.
    returnBufferBack()
    return SudoPromptFiniteStateMachineResult(
      state == State.Success,
      prependingInputStream
    )
  }

  /**
   * Cases are tried in order and the first full match wins. For example, with the buffer holding
   * "Pas" and a prompt "Password:", 3 equal bytes equal the buffer size, which is a partial match.
   * "Pax" gives 2, which is no match.
   */
  private fun matchBytesAndChooseNewState(
    vararg cases: Pair<ByteArray, () -> SudoPromptFiniteStateMachine.State>
  ) {
    var anyPartialMatch = false
    for ((expectedBytes, onMatch) in cases) {
      val equalBytes = firstEqualBytes(readBuffer, expectedBytes, readBufferSize)
      if (equalBytes == expectedBytes.size) {
        readBufferSize -= expectedBytes.size
        // The remainder is shifted down and pushed back before onMatch runs, so expectChar reads
        // the bytes that follow the pattern in their original order.
        System.arraycopy(readBuffer, expectedBytes.size, readBuffer, 0, readBufferSize)
        returnBufferBack()
        state = onMatch()
        return
      }
      if (equalBytes == readBufferSize) {
        anyPartialMatch = true
      }
    }
    if (!anyPartialMatch) {
      state = State.Terminated
    }
  }

  /**
   * Returns the length of the common prefix, capped at maxBytes.
   */
  private fun firstEqualBytes(array1: ByteArray, array2: ByteArray, maxBytes: Int): Int {
    val threshold = min(maxBytes, min(array1.size, array2.size))
    var i = 0
    while (i < threshold && array1[i] == array2[i]) {
      i++
    }
    return i
  }

  private fun returnBufferBack() {
    // Walks backwards with addFirst so order is kept: a,b,c yields prefix a,b,c.
    while (--readBufferSize >= 0) {
      prependingInputStream.prefix.addFirst(readBuffer[readBufferSize])
    }
    readBufferSize = 0
  }

  private fun expectChar(b: Char) {
    // At end of stream read() gives -1, which never equals the expected character.
    val byte = prependingInputStream.read().toByte()
    if (byte != b.code.toByte()) {
      throw IllegalStateException("Expected byte ${b.code}, got byte $byte ")
    }
  }

  private enum class State {
    MaybeAskPassword,

    // After writing the wrong password, the prompt disappeared, but "Sorry, try again" is written.
    // This state is also used to detect if the password was accepted (if it was, the success boundary follows)
    // (If we see "Sorry, try again", we proceed to MaybeAskPassword state).
    MaybeTryAgain,
    Success,
    Terminated,
  }
}
