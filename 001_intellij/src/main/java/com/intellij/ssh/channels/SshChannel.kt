package com.intellij.ssh.channels

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

/**
 * Common base of the channel kinds below.
 */
interface SshChannel : AutoCloseable {
  val isConnected: Boolean

  /**
   * Redeclared so callers need not handle the checked Exception of AutoCloseable.close.
   */
  override fun close()
}

/** A remote command: [inputStream] is its stdout, [outputStream] its stdin. */
interface ExecChannel : SshChannel {
  val inputStream: InputStream
  /**
   * The command's stderr.
   */
  val errorStream: InputStream
  val outputStream: OutputStream

  /** null while the command runs, or when the server did not report a status. */
  val exitStatus: Int?

  /** Waits until the command ends and the channel closes; true if it did within the time. */
  fun waitFor(timeout: Long, unit: TimeUnit): Boolean

  /** Asks the server to kill the command, then closes the channel. */
  fun kill()
}

interface ShellChannel : SshChannel {
  val inputStream: InputStream
  val errorStream: InputStream
  val outputStream: OutputStream
}

interface SftpChannel : SshChannel {
  /** Names of the entries of a remote directory, without `.` and `..`. */
  @Throws(IOException::class)
  fun list(path: String): List<String>

  /**
   * The whole file is returned in memory.
   */
  @Throws(IOException::class)
  fun read(path: String): ByteArray

  /** Creates or replaces the remote file. */
  @Throws(IOException::class)
  fun write(path: String, content: ByteArray)
}
