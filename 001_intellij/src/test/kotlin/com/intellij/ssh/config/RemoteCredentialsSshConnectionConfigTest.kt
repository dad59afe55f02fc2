/*
 * Checks how stored remote credentials, their config patch and global settings become an
 * SshConnectionConfig. Each test builds TestCredentials for creds.test on port 2022 with dialogs
 * off. It then inspects the result's user, proxy, auth methods, host key verifier and keep-alive.
 * The tests change process-wide state: the home SSH directory override, the config backend setting
 * and the IDE proxy. tearDown puts all three back after every test.
 */
package com.intellij.ssh.config

import com.intellij.credentialStore.Credentials
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.remote.AuthType
import com.intellij.remote.SshConnectionConfigPatch
import com.intellij.remote.SshConnectionConfigPatch.HostKeyVerifier.StrictHostKeyChecking
import com.intellij.remote.SshConnectionConfigPatch.ProxyParams
import com.intellij.remote.SshConnectionConfigPatch.ProxyParams.ProxyAuthData
import com.intellij.ssh.OpenSshLikeHostKeyVerifier
import com.intellij.ssh.PromiscuousSshHostKeyVerifier
import com.intellij.ssh.TestCredentials
import com.intellij.ssh.connectionBuilder
import com.intellij.ssh.overrideHomeSshDirectory
import com.intellij.util.net.HttpConfigurable
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

class RemoteCredentialsSshConnectionConfigTest {
  /**
   * Every proxy points at proxy.test:3128; only the type and the auth data differ.
   */
  private fun proxy(type: ProxyParams.Type, auth: ProxyAuthData? = null) = SshConnectionConfigPatch(proxyParams = ProxyParams("proxy.test", 3128, type, auth))

  private fun build(authType: AuthType, user: String?, patch: SshConnectionConfigPatch, key: String = "", skip: Boolean = false) =
    TestCredentials("creds.test", 2022, user, authType, key = key, skip = skip, patch = patch).connectionBuilder(allowDialogs = false).buildConnectionConfig()

  @TempDir
  lateinit var home: Path

  @AfterEach
  fun tearDown() {
    overrideHomeSshDirectory(null)
    // Restores the OpenSSH backend after the third test switches to LEGACY.
    AdvancedSettings.setEnum("ssh.config.backend", SshConnectionConfigService.Kind.OPENSSH)
    HttpConfigurable.getInstance().USE_HTTP_PROXY = false
  }

  @Test
  fun `password credentials with an HTTP proxy, host key patch and keep-alive`() {
    // Redirecting the home SSH directory makes the default key paths resolve under the temp
    // directory, so they can be compared exactly.
    overrideHomeSshDirectory(home)
    val patch = proxy(ProxyParams.Type.HTTP, ProxyAuthData("pu", "pp", ProxyAuthData.ProxyAuthType.USER_AND_PASSWORD)).apply {
      hostKeyVerifier = SshConnectionConfigPatch.HostKeyVerifier(hashKnownHosts = true, strictHostKeyChecking = StrictHostKeyChecking.NO)
      serverAliveInterval = Duration.ofSeconds(30)
    }
    val c = build(AuthType.PASSWORD, "u", patch)
    assertEquals("u", c.user)
    assertEquals(2022, c.port)
    // USER_AND_PASSWORD proxy auth becomes credentials on the proxy config.
    assertEquals(SshProxyConfig.HTTP("proxy.test", 3128, Credentials("pu", "pp")), c.proxyConfig)
    val defaultKeys = AuthMethod.PublicKey(listOf("id_rsa", "id_dsa", "id_ecdsa", "id_ed25519", "id_xmss").map(home::resolve), AuthMethod.PublicKey.Agent.NO)
    // Password comes first, then keyboard-interactive, then the default key files without the
    // agent.
    assertEquals(listOf(AuthMethod.Password, AuthMethod.KeyboardInteractive, defaultKeys), c.authMethods)
    val verifier = c.hostKeyVerifier as OpenSshLikeHostKeyVerifier
    assertEquals(StrictHostKeyChecking.NO, verifier.strictHostKeyChecking)
    assertTrue(verifier.hashKnownHosts)
    // The patch gives only an interval, so the count falls back to 3.
    assertEquals(ServerAlive(Duration.ofSeconds(30), 3), c.serverAlive)
  }

  @Test
  fun `key pair, SOCKS without authorization, skipped verification, no proxy and empty user`() {
    // Proxy auth data given without an auth type leaves the SOCKS config without credentials.
    // Skipping verification gives the promiscuous verifier.
    val c = build(AuthType.KEY_PAIR, null, proxy(ProxyParams.Type.SOCKS, ProxyAuthData("x", "y")), key = "/keys/id", skip = true)
    assertEquals(SshProxyConfig.SOCKS("proxy.test", 3128, null), c.proxyConfig)
    val publicKey = c.authMethods.first() as AuthMethod.PublicKey
    // The key path from the credentials becomes the first private key, and the agent stays off.
    assertEquals(Path.of("/keys/id"), publicKey.privateKeys.first())
    assertEquals(AuthMethod.PublicKey.Agent.NO, publicKey.agent)
    assertSame(PromiscuousSshHostKeyVerifier, c.hostKeyVerifier)

    // An empty user name falls back to the user.name system property. NO_PROXY gives no proxy, and
    // a patch without an interval gives no keep-alive.
    val none = build(AuthType.PASSWORD, "", proxy(ProxyParams.Type.NO_PROXY))
    assertEquals(System.getProperty("user.name"), none.user)
    assertNull(none.proxyConfig)
    assertNull(none.serverAlive)
  }

  @Test
  fun `OpenSSH auth type reads the OpenSSH config and the IDE-wide proxy`() {
    // The LEGACY backend reads the config file written below, under the overridden directory; that
    // file sets the user and an interval.
    AdvancedSettings.setEnum("ssh.config.backend", SshConnectionConfigService.Kind.LEGACY)
    overrideHomeSshDirectory(Files.createDirectories(home.resolve(".ssh")))
    Files.writeString(home.resolve(".ssh/config"), "Host creds.test\n  User from-config\n  ServerAliveInterval 7\n")
    // These fields form the IDE-wide proxy that IDE_WIDE_PROXY picks up: SOCKS at
    // ide-proxy.test:1080 without authentication.
    HttpConfigurable.getInstance().apply {
      USE_HTTP_PROXY = true
      PROXY_TYPE_IS_SOCKS = true
      PROXY_HOST = "ide-proxy.test"
      PROXY_PORT = 1080
      PROXY_AUTHENTICATION = false
    }
    val c = build(AuthType.OPEN_SSH, null, proxy(ProxyParams.Type.IDE_WIDE_PROXY))
    // The user comes from the config because the credentials give none, and the interval of 7 gets
    // the default count of 3.
    assertEquals("from-config", c.user)
    assertEquals(ServerAlive(Duration.ofSeconds(7), 3), c.serverAlive)
    assertEquals(SshProxyConfig.SOCKS("ide-proxy.test", 1080, null), c.proxyConfig)
    assertTrue(c.authMethods.first() is AuthMethod.PublicKey)
  }
}
