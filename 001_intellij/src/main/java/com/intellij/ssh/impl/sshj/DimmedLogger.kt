/*
 * Adapts sshj's SLF4J logging to the platform Logger. sshj gets its loggers from Factory, which
 * the client config installs. LegacyAbstractLogger normalizes every call into
 * handleNormalizedLoggingCall, which formats the message once and forwards it one level down. The
 * is*Enabled checks are shifted by the same level, so sshj builds no message that would be
 * dropped.
 */
package com.intellij.ssh.impl.sshj

import com.intellij.openapi.diagnostic.Logger
import net.schmizz.sshj.common.LoggerFactory
import org.slf4j.Marker
import org.slf4j.event.Level
import org.slf4j.helpers.LegacyAbstractLogger
import org.slf4j.helpers.MessageFormatter

/**
 * sshj's logger: every message goes one level lower into the platform log, so sshj's routine INFO
 * lines land in DEBUG and its warnings do not show up as errors.
 */
internal class DimmedLogger(name: String) : LegacyAbstractLogger() {
  private val delegate = Logger.getInstance(name)

  init {
    this.name = name
  }

  override fun isTraceEnabled(): Boolean = delegate.isTraceEnabled
  /**
   * sshj DEBUG is written at TRACE, so it is enabled exactly when the delegate's TRACE is.
   */
  override fun isDebugEnabled(): Boolean = delegate.isTraceEnabled
  override fun isInfoEnabled(): Boolean = delegate.isDebugEnabled
  /**
   * WARN and ERROR always pass here; the delegate's own info and warn levels decide whether they
   * appear.
   */
  override fun isWarnEnabled(): Boolean = true
  override fun isErrorEnabled(): Boolean = true

  override fun getFullyQualifiedCallerName(): String? = null

  override fun handleNormalizedLoggingCall(level: Level, marker: Marker?, messagePattern: String?, arguments: Array<out Any?>?,
                                           throwable: Throwable?) {
    val message = MessageFormatter.basicArrayFormat(messagePattern, arguments) ?: ""
    when (level) {
      Level.ERROR -> delegate.warn(message, throwable)
      Level.WARN -> delegate.info(message, throwable)
      Level.INFO -> delegate.debug(message, throwable)
      // trace() takes no throwable, so its toString is appended instead; for example "closed:
      // java.io.EOFException". No stack trace is written.
      Level.DEBUG, Level.TRACE -> if (throwable == null) delegate.trace(message) else delegate.trace("$message: $throwable")
    }
  }

  object Factory : LoggerFactory {
    override fun getLogger(name: String): org.slf4j.Logger = DimmedLogger(name)

    override fun getLogger(clazz: Class<*>): org.slf4j.Logger = DimmedLogger(clazz.name)
  }
}
