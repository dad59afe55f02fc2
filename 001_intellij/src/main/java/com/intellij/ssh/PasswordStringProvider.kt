package com.intellij.ssh

/** Gives the password sudo asks for; null gives up. */
interface PasswordStringProvider {
  /**
   * The flag lets the prompt say the last password was rejected.
   */
  fun provide(tellThatPreviousPasswordWasWrong: Boolean): String?

  /** The password last given was rejected. */
  fun previousPasswordWasWrong()
}
