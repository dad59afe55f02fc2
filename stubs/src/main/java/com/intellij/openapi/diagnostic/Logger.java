// Stand-in for the host IDE platform API.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

public class Logger {
  private final java.util.logging.Logger delegate;

  protected Logger(java.util.logging.Logger delegate) {
    this.delegate = delegate;
  }

  /**
   * Each call wraps a java.util.logging logger directly, while the platform asks its configured
   * logger factory.
   */
  public static Logger getInstance(String category) {
    return new Logger(java.util.logging.Logger.getLogger(category));
  }

  public static Logger getInstance(Class<?> cl) {
    return getInstance("#" + cl.getName());
  }

  public boolean isDebugEnabled() {
    return delegate.isLoggable(Level.FINE);
  }

  public boolean isTraceEnabled() {
    return delegate.isLoggable(Level.FINER);
  }

  public void trace(String message) {
    delegate.log(Level.FINER, message);
  }

  public void debug(String message) {
    delegate.log(Level.FINE, message);
  }

  public void debug(String message, Throwable t) {
    delegate.log(Level.FINE, message, t);
  }

  public void info(String message) {
    delegate.log(Level.INFO, message);
  }

  public void info(String message, Throwable t) {
    delegate.log(Level.INFO, message, t);
  }

  public void warn(String message) {
    delegate.log(Level.WARNING, message);
  }

  public void warn(Throwable t) {
    delegate.log(Level.WARNING, String.valueOf(t), t);
  }

  public void warn(String message, Throwable t) {
    delegate.log(Level.WARNING, message, t);
  }

  public void error(Throwable t) {
    delegate.log(Level.SEVERE, String.valueOf(t), t);
  }

  public void error(String message) {
    delegate.log(Level.SEVERE, message);
  }

  public void error(String message, Throwable t) {
    delegate.log(Level.SEVERE, message, t);
  }

  public void error(String message, Attachment... attachments) {
    error(message, null, attachments);
  }

  public void error(String message, Throwable t, Attachment... attachments) {
    StringBuilder text = new StringBuilder(message);
    for (Attachment attachment : attachments) {
      text.append("\n--- ").append(attachment.getPath()).append(" ---\n").append(attachment.getDisplayText());
    }
    delegate.log(Level.SEVERE, text.toString(), t);
  }

  public boolean assertTrue(boolean value) {
    if (!value) error("Assertion failed", new AssertionError());
    return value;
  }
}
