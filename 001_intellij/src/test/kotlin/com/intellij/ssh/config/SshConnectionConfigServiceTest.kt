/*
 * Checks how SshConnectionConfigService.get turns a host name into an SshConnectionConfig. It
 * covers three paths: defaults alone, the LEGACY backend reading the config file, and the OPENSSH
 * backend running `ssh -G` through a wrapper script installed as the custom ssh tool path. Each
 * test writes its config under a JUnit temp home, and setUp installs that home's .ssh as the home
 * SSH directory. tearDown resets the global backend, tool path and forwarding registry flags so
 * one test's settings don't reach the next. assertSampleSettings holds the expectations for
 * `sample` and is shared by both backends, which must agree on it.
 */
package com.intellij.ssh.config

import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.util.registry.Registry
import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking
import com.intellij.ssh.OpenSshLikeHostKeyVerifier
import com.intellij.ssh.overrideHomeSshDirectory
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * Touches only the host "modifiers.test", setting user "first" and port 2200; any other host
 * passes through unchanged. The expected user "first+second+caller" relies on this modifier
 * running before SecondTestModifier.
 */
class FirstTestModifier : SshConnectionConfigService.Modifier {
  override fun modify(initialHost: String, connectionConfig: SshConnectionConfig) =
    if (initialHost != "modifiers.test") connectionConfig else connectionConfig.copy(user = "first", port = 2200)
}

/**
 * Appends "+second" to whatever user earlier modifiers produced, so the final user string shows
 * the order in which the modifiers ran.
 */
class SecondTestModifier : SshConnectionConfigService.Modifier {
  override fun modify(initialHost: String, connectionConfig: SshConnectionConfig) =
    if (initialHost != "modifiers.test") connectionConfig else connectionConfig.copy(user = connectionConfig.user + "+second")
}

class SshConnectionConfigServiceTest {
  /**
   * JUnit injects a fresh directory for each test after construction, so nothing built at
   * construction time may read it.
   */
  @TempDir
  lateinit var home: Path
  /**
   * A getter rather than an initializer, because reading the lateinit home during construction
   * would throw before JUnit sets it.
   */
  private val sshDir: Path get() = home.resolve(".ssh")
  private val userHome = System.getProperty("user.home")

  /**
   * Creates .ssh if needed and overwrites config on every call; the caching test relies on the
   * rewrite being invisible to a cached result.
   */
  private fun config(text: String) = Files.writeString(Files.createDirectories(sshDir).resolve("config"), text)

  private fun get(host: String, useOpenSshConfig: Boolean = true, modifiers: List<(SshConnectionConfig) -> SshConnectionConfig> = listOf()) =
    SshConnectionConfigService.getInstance().get(host, useOpenSshConfig, modifiers)

  /**
   * A global advanced setting, which is why tearDown puts it back to OPENSSH.
   */
  private fun backend(kind: SshConnectionConfigService.Kind) = AdvancedSettings.setEnum("ssh.config.backend", kind)

  /**
   * The default body runs ssh with -F pointing at the temp config, so `ssh -G` reads the test file
   * instead of the user's, and "$@" passes the service's arguments through. Other tests pass a
   * body that prints canned output or fails.
   */
  private fun sshWrapper(body: String = "exec ssh -F '$sshDir/config' \"$@\"") {
    val script = Files.writeString(home.resolve("ssh-wrapper"), "#!/bin/sh\n$body\n")
    // A shebang script only runs as the tool if it carries the execute bit.
    script.toFile().setExecutable(true)
    AdvancedSettings.setString("ssh.tool.custom.path", script.toString())
  }

  private val sample get() = """
    Host alias
      HostName real.example.org
      User bob
      Port 2222
      IdentityFile ~/.ssh/id_alias
      IdentitiesOnly yes
      ProxyJump alice@jump:2200,jump2
      ServerAliveInterval 15
      ServerAliveCountMax 4
      StrictHostKeyChecking accept-new
      UserKnownHostsFile $sshDir/kh1 $sshDir/kh2
      Ciphers +aes128-cbc
      KexAlgorithms -curve25519-sha256
      MACs ^hmac-sha1
      PreferredAuthentications password,publickey
      SendEnv LANG LC_*
      SetEnv FOO=bar "BAZ=q x"
      LocalForward 8080 localhost:80
      RemoteForward 127.0.0.2:9090 [::1]:90
      ForwardX11 yes
      ForwardAgent yes
    """.trimIndent() + "\n"

  @BeforeEach
  fun setUp() {
    overrideHomeSshDirectory(sshDir)
  }

  @AfterEach
  fun tearDown() {
    overrideHomeSshDirectory(null)
    backend(SshConnectionConfigService.Kind.OPENSSH)
    AdvancedSettings.setString("ssh.tool.custom.path", "")
    // The legacy test turns these registry flags on; they are global, so they are switched off
    // again here.
    Registry.get("ssh.x11.forwarding").setValue(false)
    Registry.get("ssh.agent.forwarding").setValue(false)
  }

  /**
   * ProxyJump "alice@jump:2200,jump2" with HostName real.example.org and Port 2222 is expected as
   * one command: the first hop goes in -J, the last hop is the ssh target, and -W names the final
   * host:port.
   */
  private fun assertSampleSettings(c: SshConnectionConfig) {
    assertEquals(listOf("real.example.org", "bob", 2222), listOf(c.host, c.user, c.port))
    // PreferredAuthentications "password,publickey" puts Password before PublicKey.
    assertEquals(AuthMethod.Password, c.authMethods[0])
    val publicKey = c.authMethods[1] as AuthMethod.PublicKey
    assertEquals(Path.of(userHome, ".ssh/id_alias"), publicKey.privateKeys.first())
    // IdentitiesOnly yes is expected to show up as ONLY_MENTIONED for the agent.
    assertEquals(AuthMethod.PublicKey.Agent.ONLY_MENTIONED, publicKey.agent)
    assertEquals(SshProxyConfig.Command("ssh -J alice@jump:2200 -W real.example.org:2222 jump2"), c.proxyConfig)
    assertEquals(ServerAlive(Duration.ofSeconds(15), 4), c.serverAlive)
    val verifier = c.hostKeyVerifier as OpenSshLikeHostKeyVerifier
    assertEquals(StrictHostKeyChecking.ACCEPT_NEW, verifier.strictHostKeyChecking)
    // Only the first two are checked, because both backends may add more files after the
    // configured ones.
    assertEquals(listOf(sshDir.resolve("kh1").toFile(), sshDir.resolve("kh2").toFile()), verifier.knownHostsFiles.take(2))
    // "+" appends aes128-cbc to the end, "-" removes curve25519-sha256, and "^" puts hmac-sha1
    // first.
    assertEquals("aes128-cbc", c.ciphers.last())
    assertFalse("curve25519-sha256" in c.kexAlgorithms)
    assertEquals("hmac-sha1", c.macs.first())
    // SendEnv names, patterns included, become Inherit entries, and SetEnv pairs become Certain
    // entries with the quotes removed ("BAZ=q x" gives value "q x").
    assertEquals(setOf(EnvironmentVariable.Inherit("LANG"), EnvironmentVariable.Inherit("LC_*"),
                       EnvironmentVariable.Certain("FOO", "bar"), EnvironmentVariable.Certain("BAZ", "q x")), c.environmentVariables.toSet())
    assertEquals(listOf(OpenSshConfigForwardInfo("127.0.0.1", 8080, "localhost", 80)), c.initialLocalTcpForwardings)
    assertEquals(listOf(OpenSshConfigForwardInfo("127.0.0.2", 9090, "::1", 90)), c.initialRemoteTcpForwardings)
  }

  @Test
  fun `without OpenSSH config the defaults apply`() {
    // The config gives a User to every host, so the user.name result proves that useOpenSshConfig
    // = false ignores the file.
    config("Host *\n  User nobody-from-config\n")
    val c = get("plain.example.org", useOpenSshConfig = false)
    assertEquals(listOf("plain.example.org", 22, System.getProperty("user.name")), listOf(c.host, c.port, c.user))
    assertNull(c.proxyConfig)
    assertEquals(OpenSshLikeHostKeyVerifier(OpenSSHConfigUtil.getDefaultKnownHostsFiles().map(Path::toFile), StrictHostKeyChecking.ASK, false), c.hostKeyVerifier)
    assertEquals(sshDir.resolve("known_hosts"), OpenSSHConfigUtil.getDefaultKnownHostsFiles().first())
    // The default identity files, in the order the service is expected to list them, all under the
    // redirected .ssh.
    val defaultKeys = listOf("id_rsa", "id_dsa", "id_ecdsa", "id_ed25519", "id_xmss").map(sshDir::resolve)
    assertEquals(listOf(AuthMethod.PublicKey(defaultKeys), AuthMethod.Password, AuthMethod.KeyboardInteractive), c.authMethods)
  }

  @Test
  fun `legacy parser reads the config file`() {
    backend(SshConnectionConfigService.Kind.LEGACY)
    // Host "weird" has an unparsable StrictHostKeyChecking value, expected to fall back to ASK.
    // Its ProxyCommand has %h and %p expanded to the host name and the default port 22.
    config(sample + "Host weird\n  StrictHostKeyChecking maybe\n  ProxyCommand nc %h %p\n")
    val c = get("alias")
    assertSampleSettings(c)
    // With the legacy parser, KeyboardInteractive follows the configured methods, and default
    // id_rsa comes after the configured identity file.
    assertEquals(AuthMethod.KeyboardInteractive, c.authMethods[2])
    assertEquals(sshDir.resolve("id_rsa"), (c.authMethods[1] as AuthMethod.PublicKey).privateKeys[1])
    // ForwardX11 and ForwardAgent in the file have no effect while the registry flags are off.
    assertEquals(null to false, c.x11Forwarding to c.forwardAgent)

    val weird = get("weird")
    assertEquals(StrictHostKeyChecking.ASK, (weird.hostKeyVerifier as OpenSshLikeHostKeyVerifier).strictHostKeyChecking)
    assertEquals(SshProxyConfig.Command("nc weird 22"), weird.proxyConfig)

    // With both flags on, the same config yields untrusted X11 forwarding and agent forwarding.
    Registry.get("ssh.x11.forwarding").setValue(true)
    Registry.get("ssh.agent.forwarding").setValue(true)
    val forwarding = get("alias")
    assertFalse(forwarding.x11Forwarding!!.trusted)
    assertTrue(forwarding.forwardAgent)
  }

  @Test
  fun `ssh -G reads the same config through the custom executable and caches it`() {
    config(sample)
    sshWrapper()
    assertSampleSettings(get("alias"))

    // The rewritten file would give user carol; still getting bob proves that the result for
    // "alias" was cached.
    config("Host alias\n  User carol\n")
    assertEquals("bob", get("alias").user)
  }

  @Test
  fun `ssh -G output the parser rejects falls back per setting and is logged`() {
    // Canned `ssh -G` output with one invalid port value and one line without a value. Valid
    // settings are expected to be kept, port to fall back to 22, ciphers to stay at the defaults,
    // and exactly one SEVERE record, the one about port, to be logged.
    sshWrapper("printf 'user dave\\nhostname rejected.example.org\\nport many\\nnoValueLine\\n'")
    val errors = mutableListOf<String>()
    val handler = object : Handler() {
      override fun publish(record: LogRecord) { if (record.level == Level.SEVERE) errors += record.message }
      override fun flush() {}
      override fun close() {}
    }
    // Listens on the logger named "#" plus ToolResult's class name, where the parse errors are
    // expected; the handler is removed right after the call.
    Logger.getLogger("#" + ToolResult::class.java.name).addHandler(handler)
    val c = get("rejected")
    Logger.getLogger("#" + ToolResult::class.java.name).removeHandler(handler)
    assertEquals(listOf("dave", "rejected.example.org", 22), listOf(c.user, c.host, c.port))
    assertEquals(defaultCiphers, c.ciphers)
    assertTrue(errors.single().contains("Value of `port` is `many`"), errors.toString())
  }

  @Test
  fun `failing ssh -G gives SshConfigParseException`() {
    // The exit code and the stderr text of the wrapper are both expected in the exception message.
    sshWrapper("echo 'bad configuration' >&2; exit 255")
    val e = assertThrows<SshConfigParseException> { get("failing") }
    assertTrue(e.message!!.contains("exited with code 255") && e.message!!.contains("bad configuration"), e.message)
  }

  @Test
  fun `modifiers from plugin xml run in order, then the caller's, then tokens are replaced`() {
    // LEGACY needs no ssh executable; no config file is written, so only the modifiers shape the
    // result.
    backend(SshConnectionConfigService.Kind.LEGACY)
    // Token trace: host "%h.example" gets %h from the initial host, giving
    // "modifiers.test.example". In the proxy command, %h is that new host, %p is 2200, %r is the
    // combined user, %% becomes %, and the unknown %x stays as it is. %d and %u become the user
    // home and local user name, and %C becomes 40 hex characters.
    val c = get("modifiers.test", modifiers = listOf({
      it.copy(user = it.user + "+caller", host = "%h.example",
              proxyConfig = SshProxyConfig.Command("nc %h %p %r %%x %x"),
              identityAgent = IdentityAgent(IdentityAgent.Type.PATH, "%d/agent.%u"),
              authMethods = AuthMethods.create(listOf(AuthMethod.Password, AuthMethod.PublicKey(listOf(Path.of("~/keys/id_%h_%C"))))))
    }))
    assertEquals("first+second+caller", c.user)
    assertEquals("modifiers.test.example", c.host)
    assertEquals(SshProxyConfig.Command("nc modifiers.test.example 2200 first+second+caller %x %x"), c.proxyConfig)
    assertEquals(IdentityAgent(IdentityAgent.Type.PATH, "$userHome/agent.${System.getProperty("user.name")}"), c.identityAgent)
    val key = (c.authMethods[1] as AuthMethod.PublicKey).privateKeys.single()
    assertEquals(Path.of(userHome, "keys"), key.parent)
    assertTrue(key.fileName.toString().matches(Regex("id_modifiers\\.test\\.example_[0-9a-f]{40}")), key.toString())

    // Plugin modifiers still run when the OpenSSH config is off.
    assertEquals("first+second", get("modifiers.test", useOpenSshConfig = false).user)
    // With the OpenSSH config off, tokens are left alone, so the host stays the literal "%h".
    assertEquals("%h", get("modifiers.test", false, listOf({ it.copy(host = "%h") })).host)
  }
}
