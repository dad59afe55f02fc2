package com.intellij.ssh

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.remote.AuthType
import com.intellij.remote.RemoteCredentials
import com.intellij.remote.SshConnectionConfigPatch
import com.intellij.ssh.config.AuthMethod
import com.intellij.ssh.config.AuthMethods
import com.intellij.ssh.config.SshConnectionConfig
import com.intellij.ssh.interaction.SshPasswordProvider
import org.apache.sshd.common.channel.Channel
import org.apache.sshd.common.channel.ChannelListener
import org.apache.sshd.common.channel.RequestHandler
import org.apache.sshd.common.kex.KexProposalOption
import org.apache.sshd.common.session.ConnectionService
import org.apache.sshd.common.session.helpers.AbstractConnectionServiceRequestHandler
import org.apache.sshd.common.util.buffer.Buffer
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.keyboard.DefaultKeyboardInteractiveAuthenticator
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.InteractiveProcessShellFactory
import org.apache.sshd.server.shell.ProcessShellFactory
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.junit.jupiter.api.Assertions.assertEquals
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * A real SSH server on 127.0.0.1 for tests: user [user] with password [password] (also through
 * keyboard-interactive), the public keys given to [authorize], commands run by /bin/sh, an
 * interactive shell and SFTP on the local file system.
 */
class TestSshServer(val user: String = "tester", val password: String = "secret") : AutoCloseable {
  private val authorizedKeys = CopyOnWriteArrayList<PublicKey>()
  private val openChannels = CopyOnWriteArrayList<Channel>()

  /** How many `keepalive@openssh.com` requests the server got. */
  val keepAlives = AtomicInteger()

  val server: SshServer = SshServer.setUpDefaultServer().apply {
    host = "127.0.0.1"
    // Port 0 picks a free port; read [port] only after [start].
    port = 0
    // RSA, so known_hosts lines and the verifier callbacks carry "ssh-rsa".
    keyPairProvider = SimpleGeneratorHostKeyProvider().apply { algorithm = "RSA" }
    passwordAuthenticator = org.apache.sshd.server.auth.password.PasswordAuthenticator { u, p, _ -> u == user && p == password }
    keyboardInteractiveAuthenticator = DefaultKeyboardInteractiveAuthenticator.INSTANCE
    publickeyAuthenticator = org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator { u, key, _ -> u == user && key in authorizedKeys }
    // Each command goes to `/bin/sh -c`, so redirections, `read` and `exit` codes behave as in a
    // shell.
    commandFactory = CommandFactory { channel, command -> ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel) }
    shellFactory = InteractiveProcessShellFactory.INSTANCE
    subsystemFactories = listOf(SftpSubsystemFactory())
    // Put ahead of the default handlers so keep-alive requests reach the counter.
    globalRequestHandlers = listOf(object : AbstractConnectionServiceRequestHandler() {
      override fun process(service: ConnectionService, request: String, wantReply: Boolean, buffer: Buffer): RequestHandler.Result {
        if (request != "keepalive@openssh.com") return RequestHandler.Result.Unsupported
        keepAlives.incrementAndGet()
        // The counter is what tests check; the reply is always a failure.
        return RequestHandler.Result.ReplyFailure
      }
    }) + globalRequestHandlers
    addChannelListener(object : ChannelListener {
      // Channels are only added here and removed only by [dropChannels].
      override fun channelOpenSuccess(channel: Channel) {
        openChannels.add(channel)
      }
    })
  }

  fun start(): TestSshServer = apply { server.start() }

  val port: Int get() = server.port

  /**
   * The first key pair the provider gives.
   */
  val hostKey: PublicKey get() = server.keyPairProvider.loadKeys(null).first().public

  /** The known_hosts line for this server. */
  val knownHostsLine: String get() = "[127.0.0.1]:$port ${PublicKeyEntry.toString(hostKey)}"

  fun authorize(key: PublicKey) {
    authorizedKeys.add(key)
  }

  /** Writes a new authorized key pair in OpenSSH format to [file] and [file].pub, encrypted when [passphrase] is given. */
  fun writeAuthorizedKey(file: Path, passphrase: String? = null): Path {
    val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    // With a passphrase, the private key is encrypted with AES-256.
    val encryption = passphrase?.let { OpenSSHKeyEncryptionContext().apply { password = it; cipherName = "AES"; cipherType = "256" } }
    Files.newOutputStream(file).use { OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(keyPair, "test", encryption, it) }
    Files.writeString(file.resolveSibling("${file.fileName}.pub"), PublicKeyEntry.toString(keyPair.public) + " test\n")
    authorize(keyPair.public)
    return file
  }

  /** Closes every channel the server has open, keeping the sessions. */
  fun dropChannels() {
    // Closes the channels gracefully.
    openChannels.forEach { it.close(false) }
    openChannels.clear()
  }

  val activeSessionCount: Int get() = server.activeSessions.size

  /** The ciphers the server uses for what clients send, one per active session. */
  val clientCiphers: List<String?> get() = server.activeSessions.map { it.getNegotiatedKexParameter(KexProposalOption.C2SENC) }

  override fun close() {
    // Stops at once, not waiting for open sessions.
    server.stop(true)
  }
}

/** Answers with the given password (also to every keyboard-interactive prompt) and passphrase, recording the keys asked for. */
class TestPasswordProvider(val password: String?, val passphrase: String? = null) : SshPasswordProvider {
  val passphraseRequests = mutableListOf<Path>()

  override fun getUnixPassword(progressIndicator: ProgressIndicator?) = password

  override fun getKeyPassphrase(keyPath: Path, progressIndicator: ProgressIndicator?): String? {
    passphraseRequests.add(keyPath)
    return passphrase
  }

  override fun getKeyboardInteractive(name: String, instruction: String, prompts: Array<String>, echo: BooleanArray,
                                      progressIndicator: ProgressIndicator?) = prompts.map { password.orEmpty() }
}

/** Remote credentials as a caller keeps them; no secret is stored. */
class TestCredentials(
  private val host: String, private val port: Int, private val user: String?, private val authType: AuthType = AuthType.PASSWORD,
  private val password: String? = null, private val key: String = "", private val skip: Boolean = false,
  private val patch: SshConnectionConfigPatch? = null,
) : RemoteCredentials {
  override fun getHost() = host; override fun getPort() = port; override fun getLiteralPort() = port.toString()
  override fun getUserName() = user; override fun getAuthType() = authType; override fun getPrivateKeyFile() = key
  override fun getPassword() = password; override fun getPassphrase(): String? = null
  override fun isStorePassword() = false; override fun isStorePassphrase() = false; override fun isOpenSshConfigUsageForced() = false
  override fun isSkippingHostKeyVerification() = skip; override fun getConnectionConfigPatch() = patch
}

/** Runs [command] remotely and gives its output, checking that it exits with 0. */
fun ConnectionBuilder.run(command: String): String {
  val process = execBuilder(command).execute()
  // All output is read before `waitFor`, so a process with a full output buffer cannot block the
  // wait.
  val output = process.inputStream.readBytes().decodeToString()
  assertEquals(0, process.waitFor(), output)
  return output
}

/** A builder for this server without OpenSSH config: password authentication, any host key accepted, then [modify]. */
fun TestSshServer.builder(
  provider: SshPasswordProvider = TestPasswordProvider(password),
  auth: AuthMethods = AuthMethod.Password.toAuthMethods(),
  modify: (SshConnectionConfig) -> SshConnectionConfig = { it },
): ConnectionBuilder = ConnectionBuilder("127.0.0.1")
  .withParsingOpenSSHConfig(false)
  .withSshPasswordProvider(provider)
  .withSshConnectionConfig {
    // [modify] runs after these settings, so a test can replace any of them, such as the host key
    // verifier.
    modify(it.copy(port = port, user = user, authMethods = auth, hostKeyVerifier = PromiscuousSshHostKeyVerifier))
  }
