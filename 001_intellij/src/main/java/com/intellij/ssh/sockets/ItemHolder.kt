package com.intellij.ssh.sockets

import com.intellij.ssh.ForceDisconnectListener
import java.io.Closeable
import java.net.Socket

/** Holds resources that a forced disconnect closes at once. */
class ItemHolder<T : Closeable> : ForceDisconnectListener {
  private val items = mutableListOf<T>()

  fun add(item: T) {
    synchronized(items) { items.add(item) }
  }

  override fun forceDisconnect() {
    val toClose = synchronized(items) { items.toList().also { items.clear() } }
    for (item in toClose) {
      runCatching { item.close() }
    }
  }

  companion object {
    @JvmStatic
    fun createDefaultSocketHolder(): ItemHolder<Socket> = ItemHolder()
  }
}
