package com.intellij.ssh.config

/** A variable sent to the server: the local value of [name] (SendEnv), or a given value (SetEnv). */
sealed class EnvironmentVariable {
  /**
   * Both kinds carry the name, so it can be read without checking which kind it is.
   */
  abstract val name: String

  data class Inherit(override val name: String) : EnvironmentVariable()

  data class Certain(override val name: String, val value: String) : EnvironmentVariable()
}
