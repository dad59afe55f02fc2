/*
 * Holds the X11 forwarding settings for SSH, which are the trust mode, the xauth path and the
 * display, and derives the screen number and an MIT-MAGIC-COOKIE-1 value from them. For untrusted
 * forwarding, xauth first generates an untrusted cookie into a file in a temporary directory and
 * the cookie is listed from there. Otherwise the default authority is listed. If xauth is absent
 * or no cookie is listed, trusted forwarding falls back to a random cookie and untrusted
 * forwarding gets null.
 */
package com.intellij.ssh

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.execution.util.ExecUtil
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import java.security.SecureRandom

private val LOG = logger<X11Forwarding>()

data class X11Forwarding(val trusted: Boolean,
                    val xAuthLocation: String = defaultXAuthLocation,
                    val displayName: String = X11DisplayNameGetter.getInstance().getDisplay()) {
  companion object {
    const val MIT_MAGIC_COOKIE = "MIT-MAGIC-COOKIE-1"

    @JvmStatic
    val defaultXAuthLocation: String
      get() {
        return when {
          // An empty path makes makeMitMagicCookie skip xauth.
          SystemInfo.isWindows -> ""
          SystemInfo.isMac -> "xauth"
          else -> PathEnvironmentVariableUtil.findInPath("xauth")?.absolutePath ?: ""
        }
      }
  }

  // Takes the digits after the last dot following a colon, so "host:10.2" gives 2, while ":0" has
  // no match and gives 0.
  val screen: Int
    get() = displayName.takeIf { it.isNotEmpty() }
              ?.let { Regex("^.*:[0-9]*[.]([0-9]+)\$").find(it)?.groupValues?.getOrNull(1)?.toInt() }
            ?: 0

  /** This function can throw some exceptions */
  fun makeMitMagicCookie(): String? {
    if (xAuthLocation.isNotEmpty()) {
      val fileName = "xauthfile"
      // Handling untrusted X11 forwarding with xauth.
      // For the X11 insecure case, authentication information is placed in a special temp folder.
      // Then, such authentication data is received from the xauth command.
      val xAuthDir = if (trusted) {
        null
      }
      else {
        val dir = createTempDir("ssh-idea-")
        val commandLine = GeneralCommandLine(xAuthLocation, "-f", dir.resolve(fileName).absolutePath,
                                             "generate", displayName, MIT_MAGIC_COOKIE, "untrusted").withRedirectErrorStream(true)
        val executionResult = ExecUtil.execAndGetOutput(commandLine, 2000)
        // On failure the directory is deleted and listing falls back to the default authority.
        if (executionResult.exitCode == 0) {
          dir
        }
        else {
          LOG.warn("Command ${commandLine.commandLineString} exited with code ${executionResult.exitCode}," +
                   " output: ${executionResult.stdout}")
          FileUtil.delete(dir)
          null
        }
      }
      try {
        val commandLine = GeneralCommandLine(xAuthLocation).apply {
          xAuthDir?.let { addParameters("-f", it.resolve(fileName).absolutePath) }
          addParameters("list", displayName)
        }
        // The third non-empty space-separated field of the first line is the cookie, after the
        // display and the protocol name.
        val cookie = ExecUtil.execAndReadLine(commandLine)?.splitToSequence(' ')
          ?.filter { it.isNotEmpty() }?.toList()?.getOrNull(2)
        if (cookie != null) {
          return cookie
        }
      }
      finally {
        // Deletes the generated file whether or not listing succeeds.
        xAuthDir?.let { FileUtil.delete(it) }
      }
    }
    return if (trusted) {
      LOG.info("Generating random X11 cookie without `xauth`")
      // Clears the sign bit and the lowest bit, so the hex string is never negative.
      SecureRandom().nextLong().and(Long.MAX_VALUE.and(1L.inv())).toString(16)
    }
    else {
      null
    }
  }
}
