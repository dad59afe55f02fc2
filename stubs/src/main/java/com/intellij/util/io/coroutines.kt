// Stand-in for the host IDE platform API.
package com.intellij.util.io

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.io.OutputStream

/** Runs blocking work on the IO dispatcher and waits for it without blocking the caller's thread. */
suspend fun <T> computeDetached(action: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, action)

suspend fun InputStream.copyToAsync(outputStream: OutputStream) {
  withContext(Dispatchers.IO) { copyTo(outputStream) }
}
