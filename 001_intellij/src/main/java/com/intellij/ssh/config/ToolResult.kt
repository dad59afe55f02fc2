package com.intellij.ssh.config

/** The config read through `ssh -G`, with the tool's raw output and command line for the logs. */
internal data class ToolResult(val result: SshConnectionConfig, val rawStdout: String, val rawStderr: String, val cmdLine: String)

/** A line of `ssh -G` output that cannot be taken as it is; the setting falls back to its default. */
internal class ParsingError(message: String) : Exception(message)

/** Splits a `key value` line of `ssh -G` output at the first space; null for a line without both. */
internal fun keyValueParser(line: String): Pair<String, String>? {
  val trimmed = line.trim()
  val space = trimmed.indexOf(' ')
  /**
   * After trimming, a key with no value has no space, and gives null.
   */
  if (space <= 0) return null
  /**
   * Extra spaces before the value are dropped: "user   alice" gives ("user", "alice").
   */
  return trimmed.substring(0, space) to trimmed.substring(space + 1).trim()
}

/** `NAME=VALUE` of a SetEnv entry. */
internal fun certainEnvironmentVariable(raw: String): EnvironmentVariable.Certain {
  val (name, value) = splitEq(raw)
  // A nameless entry such as "=x" is rejected; the value is not checked.
  if (name.isEmpty()) throw ParsingError("Empty variable name in `$raw`")
  return EnvironmentVariable.Certain(name, value)
}
