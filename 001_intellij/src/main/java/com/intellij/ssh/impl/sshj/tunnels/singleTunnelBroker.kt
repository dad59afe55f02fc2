package com.intellij.ssh.impl.sshj.tunnels

import com.intellij.ssh.impl.sshj.SSHJ_LOG
import net.schmizz.sshj.common.StreamCopier
import net.schmizz.sshj.transport.Transport
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import kotlin.concurrent.thread

/** One end of a tunnel: its input is copied to the other end's output. */
internal class TunnelEnd(val input: InputStream, val output: OutputStream, private val closeable: Closeable) : Closeable {
  override fun close() = closeable.close()
}

/**
 * Opens both ends and copies bytes between them in both directions, in this thread and one more, until either side
 * ends; then closes both ends. [bufferSize] 0 picks the default size.
 */
internal fun singleTunnelBroker(name: String,
                                transport: Transport,
                                openFirst: () -> TunnelEnd,
                                openSecond: () -> TunnelEnd,
                                bufferSize: Int) {
  val first = openFirst()
  val second = try {
    openSecond()
  }
  catch (e: Throwable) {
    first.close()
    throw e
  }
  val loggerFactory = transport.config.loggerFactory

  fun pump(from: TunnelEnd, to: TunnelEnd) {
    try {
      StreamCopier(from.input, to.output, loggerFactory).bufSize(if (bufferSize > 0) bufferSize else 32 * 1024).copy()
    }
    catch (e: Exception) {
      SSHJ_LOG.debug("Tunnel $name: $e")
    }
    finally {
      for (end in listOf(first, second)) {
        try {
          end.close()
        }
        catch (e: Exception) {
          SSHJ_LOG.debug("Tunnel $name: failed to close: $e")
        }
      }
    }
  }

  thread(isDaemon = true, name = "Tunnel $name") { pump(second, first) }
  pump(first, second)
}
