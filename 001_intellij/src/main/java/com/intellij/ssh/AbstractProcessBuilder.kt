/*
 * Base for fluent builders: `this` lets the inherited withAllocatePty return the subclass type,
 * keeping chains typed.
 */
package com.intellij.ssh

abstract class AbstractProcessBuilder<T : AbstractProcessBuilder<T>>(val sessionConfig: SessionConfig) {
  abstract val `this`: T

  var allocatePty: Boolean = false
    private set

  fun withAllocatePty(value: Boolean): T {
    allocatePty = value
    return `this`
  }
}
