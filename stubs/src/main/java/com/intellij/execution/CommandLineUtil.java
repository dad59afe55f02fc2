// Stand-in for the host IDE platform API.
package com.intellij.execution;

public final class CommandLineUtil {
  private CommandLineUtil() { }

  /** Quotes an argument for a POSIX shell; words of safe characters stay as they are. */
  public static String posixQuote(String argument) {
    if (!argument.isEmpty() && argument.matches("[A-Za-z0-9_@%+=:,./-]+")) return argument;
    return "'" + argument.replace("'", "'\\''") + "'";
  }
}
