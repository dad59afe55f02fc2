/*
 * Callback type that SessionConfig's disconnectTrigger EventDispatcher dispatches.
 */
package com.intellij.ssh

import java.util.EventListener

interface ForceDisconnectListener : EventListener {
  fun forceDisconnect()
}
