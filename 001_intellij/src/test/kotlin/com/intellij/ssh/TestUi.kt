package com.intellij.ssh

import org.junit.jupiter.api.Assertions.fail
import java.awt.Component
import java.awt.Container
import java.awt.Window
import javax.swing.JDialog
import javax.swing.SwingUtilities

/** Runs [block] on the event dispatch thread and gives its result. */
fun <T> edt(block: () -> T): T {
  // SwingUtilities.invokeAndWait throws if called on the event dispatch thread itself, so on that
  // thread the block runs directly.
  if (SwingUtilities.isEventDispatchThread()) return block()
  var result: Result<T>? = null
  // runCatching carries the block's exception back, so it is rethrown as is instead of wrapped in
  // an InvocationTargetException.
  SwingUtilities.invokeAndWait { result = runCatching(block) }
  return result!!.getOrThrow()
}

/** Runs [block] on the event dispatch thread until it gives a value; fails after 30 seconds. */
fun <T : Any> poll(what: String, block: () -> T?): T {
  val end = System.currentTimeMillis() + 30_000
  while (System.currentTimeMillis() < end) {
    edt(block)?.let { return it }
    // The sleep is off the event dispatch thread, which stays free between polls.
    Thread.sleep(50)
  }
  return fail("Timed out waiting for $what")
}

/**
 * Pre-order walk that starts with the component itself.
 */
fun Component.tree(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.tree() } ?: emptyList())

/**
 * Only dialogs that are on screen; hidden ones are left out.
 */
fun showingDialogs(): List<JDialog> = Window.getWindows().filterIsInstance<JDialog>().filter { it.isShowing }
