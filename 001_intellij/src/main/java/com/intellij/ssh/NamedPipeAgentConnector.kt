package com.intellij.ssh

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.jcraft.jsch.agentproxy.Buffer
import com.jcraft.jsch.agentproxy.Connector
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

/**
 * An implementation of [Connector] which talks to an SSH agent instance that hosts a named pipe `\\.\pipe\openssh-ssh-agent`.
 */
@Service
class NamedPipeAgentConnector private constructor() : Connector, Disposable {
  companion object {
    @JvmStatic fun getInstance(): NamedPipeAgentConnector = ApplicationManager.getApplication().getService(NamedPipeAgentConnector::class.java)
      ?: throw RuntimeException("Cannot find service ${NamedPipeAgentConnector::class.java.name} (classloader=${NamedPipeAgentConnector::class.java.classLoader}, client=${ClientId.currentOrNull})")

    private const val PATH = """\\.\pipe\openssh-ssh-agent"""
    private val LOG = Logger.getInstance(NamedPipeAgentConnector::class.java)
  }

  override fun getName(): String = "OpenSSH Agent for Windows"

  override fun isAvailable(): Boolean = withPipe { true } ?: false

  /**
   * Writes the request packet.
   * Then, reads the reply length, encoded as 32-bit big-endian integer.
   * As soon as it becomes known, reads the reply packet.
   */
  override fun query(buffer: Buffer) {
    withPipe { pipe ->
      pipe.write(buffer.buffer, 0, buffer.length)
      buffer.rewind()
      // The reply length is read from the pipe as a 4-byte big-endian int after rewinding, so the
      // reply overwrites the request in the same buffer.
      val length = pipe.readInt()
      // Replies of 2 MiB or more are rejected before the buffer grows; for example, a length of
      // 2097152 throws instead of allocating.
      if (length >= 2 * 1024 * 1024) {
        throw IllegalArgumentException("Suspiciously big SSH Agent packet length $length")
      }
      buffer.checkFreeSize(length)
      pipe.readFully(buffer.buffer, 0, length)
    }
  }

  // All access to the pipe goes through the lock. A blocking read or write keeps the lock held,
  // so dispose() closes the pipe from a helper thread instead of waiting for the lock itself.
  private val lock = ReentrantLock()
  private var pipe: RandomAccessFile? = null
  @Volatile private var isDisposed = false

  private inline fun <T> withPipe(handler: (RandomAccessFile) -> T): T? = lock.withLock {
    // Any call after dispose() fails here with IllegalStateException.
    check(!isDisposed)
    // The pipe is opened on first use and then kept open, so later queries reuse the same
    // connection.
    val current = pipe ?: try {
      RandomAccessFile(PATH, "rw").also { pipe = it }
    }
    catch (err: IOException) {
      LOG.info("Failed to connect to the named pipe $PATH: $err")
      // Returning null from inside withLock still releases the lock; isAvailable turns that null
      // into false.
      return null
    }
    return try {
      handler(current)
    }
    catch (err: IOException) {
      // An I/O failure in the handler is logged and turned into null, and the pipe stays cached
      // for the next call.
      LOG.info("Failed to read from the named pipe $PATH: $err")
      null
    }
  }

  /**
   * Closes the pipe in a helper thread and waits for it only briefly, so that a hung read or write doesn't block the caller.
   */
  override fun dispose() {
    // Set before closing, so no new request starts while the helper thread waits for the lock.
    isDisposed = true
    thread(isDaemon = true, start = true, name = "Closing OpenSSH for Windows named pipe") {
      lock.withLock {
        try {
          pipe?.close()
          pipe = null
        }
        catch (e: IOException) {
        }
      }
    }.apply { try { join(100) } catch (ignored: InterruptedException) { Thread.currentThread().interrupt() } }
  }
}
