package com.intellij.ssh.config

import com.intellij.ssh.getHomeSshDirectory
import java.nio.file.Path

object OpenSSHConfigUtil {
  /** A ProxyJump hop `[user@]host[:port]`. */
  data class JumpHost(val user: String?, val host: String, val port: Int?) {
    /**
     * An IPv6 host is bracketed so the port colon stays apart: "alice@[::1]:2222".
     */
    override fun toString(): String =
      (user?.let { "$it@" } ?: "") + (if (':' in host) "[$host]" else host) + (port?.let { ":$it" } ?: "")
  }

  /** The user's files, then the system-wide ones, as OpenSSH reads them by default. */
  fun getDefaultKnownHostsFiles(): List<Path> = listOf(
    getHomeSshDirectory().resolve("known_hosts"),
    getHomeSshDirectory().resolve("known_hosts2"),
    Path.of("/etc/ssh/ssh_known_hosts"),
    Path.of("/etc/ssh/ssh_known_hosts2"),
  )

  /** The hops of a ProxyJump value `[ssh://][user@]host[:port],…`, in connection order; null for `none` or an empty value. */
  fun parseJump(value: String): List<JumpHost>? {
    // Null, not an empty list, so callers can tell "no jump" from a parsed value.
    if (value.isBlank() || value.trim().equals("none", ignoreCase = true)) return null
    return value.split(',').map { raw ->
      val spec = raw.trim().removePrefix("ssh://")
      // The last '@' splits, so "a@b@host" gives user "a@b"; no '@' gives a null user.
      val user = spec.substringBeforeLast('@', "").ifEmpty { null }
      val hostPort = spec.substringAfterLast('@')
      val (host, port) = when {
        // "[::1]:22" gives host "::1" and port "22"; without "]:" the port is empty.
        hostPort.startsWith("[") -> hostPort.substringAfter('[').substringBefore(']') to hostPort.substringAfter("]:", "")
        // Exactly one colon means host:port; more colons are taken as a bare IPv6 address with no
        // port.
        hostPort.count { it == ':' } == 1 -> hostPort.substringBefore(':') to hostPort.substringAfter(':')
        else -> hostPort to ""
      }
      // A port that is not a number throws NumberFormatException.
      JumpHost(user, host, port.ifEmpty { null }?.toInt())
    }
  }

  /** The command OpenSSH runs for ProxyJump: `ssh` to the last hop (through the others) forwarding to `%h:%p`. */
  fun toProxyCommand(jumps: List<JumpHost>): String? {
    // An empty list gives null.
    val last = jumps.lastOrNull() ?: return null
    val args = mutableListOf("ssh")
    last.user?.let { args += listOf("-l", it) }
    last.port?.let { args += listOf("-p", it.toString()) }
    // Earlier hops become -J in their order: "a,b,c" gives "ssh -J a,b -W %h:%p c".
    if (jumps.size > 1) args += listOf("-J", jumps.dropLast(1).joinToString(","))
    // %h:%p is left as tokens for the target host and port.
    args += listOf("-W", "%h:%p", last.host)
    return args.joinToString(" ")
  }

  /** A LocalForward/RemoteForward value `[bind_address:]port host:hostport` (IPv6 addresses in brackets). */
  fun parseOpenSshConfigForwardInfo(value: String): OpenSshConfigForwardInfo {
    val parts = value.trim().split(Regex("\\s+"))
    val listen = parts.getOrNull(0)?.let(::splitHostPort)
    val target = parts.getOrNull(1)?.let(::splitHostPort)
    // Exactly two fields are needed, and the target must name a host; the listen side may give
    // only a port.
    if (parts.size != 2 || listen == null || target?.first == null) {
      throw SshConfigParseException("Can't parse port forwarding `$value`")
    }
    // A port alone listens on 127.0.0.1.
    return OpenSshConfigForwardInfo(listen.first ?: "127.0.0.1", listen.second, target.first!!, target.second)
  }

  private fun splitHostPort(spec: String): Pair<String?, Int>? {
    val host = when {
      spec.startsWith("[") -> spec.substringAfter('[').substringBefore(']')
      ':' in spec -> spec.substringBeforeLast(':')
      else -> null
    }
    // "8080" gives (null, 8080) and "[::1]:80" gives ("::1", 80); a port that is not a number
    // gives null.
    val port = (if (host == null) spec else spec.substringAfterLast(':')).toIntOrNull() ?: return null
    return host to port
  }
}
