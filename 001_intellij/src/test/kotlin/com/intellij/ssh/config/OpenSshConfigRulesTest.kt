/*
 * Pins down the small parsing rules behind OpenSSH config support. They cover splitting ssh -G
 * lines and option words, ProxyJump and forwarding specs, and identity agent values. They also
 * cover merging auth method lists, config diffs, and how the legacy parser reads a config text.
 * Each test feeds fixed strings to the helpers and compares the exact structures they return.
 */
package com.intellij.ssh.config

import com.intellij.ssh.impl.sshj.argvSplit
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.file.Path
import java.time.Duration

class OpenSshConfigRulesTest {
  @Test
  fun `words of ssh -G lines and of option values`() {
    // The key ends at the first space and the rest, spaces included, is the value; a line with no
    // value gives null.
    assertEquals("setenv" to "BAZ=q x", keyValueParser("setenv BAZ=q x"))
    assertNull(keyValueParser("lonely"))
    // Only the first '=' splits the name from the value.
    assertEquals(EnvironmentVariable.Certain("A", "b=c"), certainEnvironmentVariable("A=b=c"))
    assertThrows<ParsingError> { certainEnvironmentVariable("novalue") }

    // Quotes group words and a backslash escapes the next character. With the flag true, a word
    // starting with # ends the line. An unclosed quote makes the whole split return null.
    assertEquals(listOf("FOO=bar", "BAZ=q x", "it's", "a b"), argvSplit("""FOO=bar "BAZ=q x" it\'s a\ b""", true))
    assertEquals(listOf("A"), argvSplit("A #comment", true))
    assertEquals(listOf("A", "#B"), argvSplit("A #B", false))
    assertNull(argvSplit("\"open", true))
  }

  @Test
  fun `ProxyJump, forwardings and identity agents`() {
    val jumps = OpenSSHConfigUtil.parseJump("ssh://alice@jump:2200, [::1]:22,plain")!!
    assertEquals("ssh -J alice@jump:2200,[::1]:22 -W %h:%p plain", OpenSSHConfigUtil.toProxyCommand(jumps))
    assertEquals("ssh -l bob -p 22 -W %h:%p hop", OpenSSHConfigUtil.toProxyCommand(OpenSSHConfigUtil.parseJump("bob@hop:22")!!))
    assertNull(OpenSSHConfigUtil.parseJump("none"))

    // Brackets around IPv6 addresses are removed and several spaces between the two ends are
    // allowed; a Unix socket path is refused.
    assertEquals(OpenSshConfigForwardInfo("*", 80, "web", 8080), OpenSSHConfigUtil.parseOpenSshConfigForwardInfo("*:80 web:8080"))
    assertEquals(OpenSshConfigForwardInfo("::1", 80, "::2", 81), OpenSSHConfigUtil.parseOpenSshConfigForwardInfo("[::1]:80  [::2]:81"))
    assertThrows<SshConfigParseException> { OpenSSHConfigUtil.parseOpenSshConfigForwardInfo("/tmp/socket") }

    // none and ${VAR} are recognised; any other value is kept as a path, without expanding the
    // tilde.
    assertEquals(IdentityAgent(IdentityAgent.Type.NONE, "none"), IdentityAgent("none"))
    assertEquals(IdentityAgent(IdentityAgent.Type.ENVIRONMENT_VARIABLE, "MY_SOCK"), IdentityAgent("\${MY_SOCK}"))
    assertEquals(IdentityAgent(IdentityAgent.Type.PATH, "~/agent.sock"), IdentityAgent("~/agent.sock"))
  }

  @Test
  fun `auth methods keep one of each kind and the diff names changed settings`() {
    val a = Path.of("a")
    val b = Path.of("b")
    // Merging keeps one method per kind, in first-seen order. The public key entries combine their
    // files as a then b, drop the repeated a and keep the first entry's Agent.NO. The second
    // Password is dropped.
    val methods = AuthMethod.PublicKey(listOf(a), AuthMethod.PublicKey.Agent.NO) + AuthMethod.Password +
                  AuthMethods.create(listOf(AuthMethod.PublicKey(arrayOf(b, a)), AuthMethod.Password, AuthMethod.GssApi))
    assertEquals(listOf(AuthMethod.PublicKey(listOf(a, b), AuthMethod.PublicKey.Agent.NO), AuthMethod.Password, AuthMethod.GssApi), methods)
    // Index 1 because the public key comes after GssApi.
    assertEquals(1 to AuthMethod.PublicKey(listOf(b)), findPublicKeyWithIndex(listOf(AuthMethod.GssApi, AuthMethod.PublicKey(listOf(b)))))
    assertNull(findPublicKey(AuthMethods.empty))

    val source = SshConnectionConfig("h")
    // Only changed fields appear, each as name, old value and new value; the default port is 22.
    val diff = sshConnectionConfigDiff(source, source.copy(port = 2, user = "x"))
    assertEquals(listOf(Triple("port", 22, 2), Triple("user", source.user, "x")), diff)
  }

  @Test
  fun `legacy parser rules`() {
    val source = SshConnectionConfig("h").copy(serverAlive = ServerAlive(Duration.ofSeconds(9), 2))
    // The ${'$'} escape puts a literal $SOCK into the config text.
    val c = applyJschBasedOpenSshConfig(source, """
      Host h
        ConnectTimeout 5
        ServerAliveCountMax 6
        Ciphers aes256-ctr,aes128-ctr
        GSSAPIAuthentication yes
        ClearAllForwardings yes
        LocalForward 1 a:2
        ProxyCommand none
        IdentityAgent ${'$'}SOCK
      Host *
        Port 2200
        ConnectTimeout 10
    """.trimIndent())
    // The first value found wins, so 5 from Host h beats 10 from Host *. Port comes from Host *
    // because Host h sets none.
    assertEquals(Duration.ofSeconds(5), c.connectTimeout)
    // ServerAliveCountMax replaces only the count; the interval of 9 comes from the source config.
    assertEquals(ServerAlive(Duration.ofSeconds(9), 6), c.serverAlive)
    assertEquals(listOf("aes256-ctr", "aes128-ctr"), c.ciphers)
    // GSSAPIAuthentication yes puts GssApi in front of the default methods.
    assertEquals(listOf(AuthMethod.GssApi, AuthMethod.PublicKey(listOf()), AuthMethod.Password, AuthMethod.KeyboardInteractive), c.authMethods)
    // ClearAllForwardings drops the LocalForward even though the LocalForward comes after it.
    assertEquals(listOf<OpenSshConfigForwardInfo>(), c.initialLocalTcpForwardings)
    // ProxyCommand none leaves no proxy.
    assertNull(c.proxyConfig)
    assertEquals(IdentityAgent(IdentityAgent.Type.ENVIRONMENT_VARIABLE, "SOCK"), c.identityAgent)
    assertEquals(2200, c.port)
  }
}
