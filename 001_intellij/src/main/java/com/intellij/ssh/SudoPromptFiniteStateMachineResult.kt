package com.intellij.ssh

import java.io.InputStream

/** sudo's line after a rejected password. */
internal val TRY_AGAIN: ByteArray = "Sorry, try again.".toByteArray(Charsets.US_ASCII)

/** Whether sudo let the command run, and the output that follows what the state machine consumed. */
class SudoPromptFiniteStateMachineResult(val success: Boolean, val inputStream: InputStream)
