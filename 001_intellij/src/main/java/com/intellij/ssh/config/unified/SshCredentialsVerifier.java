/*
 * Validates remote credentials in a fixed order: host, port, user name, then, for key-pair auth,
 * the key path, the file's existence and readability, and finally its parsing. The first failing
 * check returns its message with the field to highlight, and credentials that pass every check
 * give null. ValidationMode can drop the user name and empty key path requirements, or drop the
 * key parsing. Key parsing runs on another thread under a time limit.
 */
package com.intellij.ssh.config.unified;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.AuthType;
import com.intellij.remote.RemoteCredentials;
import com.intellij.ssh.AnalyzeKeyPairResult;
import com.intellij.ssh.InvalidKeyPair;
import com.intellij.ssh.Ssh;
import com.intellij.ssh.SshBackendLibrary;
import com.intellij.ssh.SshBundle;
import com.intellij.ssh.config.unified.ErrorMessageAndField.Field;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Checks credentials before any connection attempt. */
public final class SshCredentialsVerifier {
  /**
   * Static use only; there are no instances.
   */
  private SshCredentialsVerifier() { }

  public enum ValidationMode {
    /** Every check: a user name is required, and key files are parsed. */
    FULL(true, true),
    /** No user name required (the SSH config or the local user supplies it); key files are parsed. */
    WITHOUT_STRICT_CREDENTIALS(false, true),
    /** A user name is required; key files are only checked to exist and be readable. */
    WITHOUT_SLOW_KEY_CHECKS(true, false);

    private final boolean myStrictCredentials;
    private final boolean mySlowKeyChecks;

    ValidationMode(boolean strictCredentials, boolean slowKeyChecks) {
      myStrictCredentials = strictCredentials;
      mySlowKeyChecks = slowKeyChecks;
    }
  }

  /**
   * The first problem found, or null for valid credentials.
   *
   * @throws TimeoutException when parsing the key file takes longer than {@code timeoutMs}
   */
  public static @Nullable ErrorMessageAndField validate(@NotNull ValidationMode mode,
                                                        @NotNull RemoteCredentials credentials,
                                                        long timeoutMs,
                                                        @NotNull SshBackendLibrary backend) throws TimeoutException {
    if (StringUtil.isEmptyOrSpaces(credentials.getHost())) {
      return new ErrorMessageAndField(SshBundle.message("ssh.verifier.message.host.is.empty"), Field.HOST);
    }
    String literalPort = credentials.getLiteralPort();
    // A literal port takes precedence over the numeric one. parseSshPort gives -1 for bad text
    // such as "ssh" or "0", which then fails the range check.
    int port = literalPort != null ? SshConfig.parseSshPort(literalPort) : credentials.getPort();
    if (port < 1 || port > 65535) {
      // The message shows the literal text, which is empty when only the numeric port was set.
      return new ErrorMessageAndField(SshBundle.message("credentials.port.is.invalid", StringUtil.notNullize(literalPort)), Field.PORT);
    }
    if (mode.myStrictCredentials && StringUtil.isEmptyOrSpaces(credentials.getUserName())) {
      return new ErrorMessageAndField(SshBundle.message("ssh.verifier.message.user.name.is.empty"), Field.USERNAME);
    }
    // Other auth types need no further checks.
    if (credentials.getAuthType() != AuthType.KEY_PAIR) return null;

    String keyPath = credentials.getPrivateKeyFile();
    if (StringUtil.isEmptyOrSpaces(keyPath)) {
      // An empty key path is an error only in FULL and WITHOUT_SLOW_KEY_CHECKS. In
      // WITHOUT_STRICT_CREDENTIALS it passes as valid.
      return mode.myStrictCredentials
             ? new ErrorMessageAndField(SshBundle.message("ssh.verifier.message.private.key.is.empty"), Field.PRIVATE_KEY)
             : null;
    }
    File keyFile = new File(keyPath);
    if (!keyFile.isFile()) {
      return new ErrorMessageAndField(SshBundle.message("ssh.verifier.message.private.key.not.found", keyPath), Field.PRIVATE_KEY);
    }
    if (!keyFile.canRead()) {
      return new ErrorMessageAndField(SshBundle.message("ssh.verifier.message.private.key.not.readable", keyPath), Field.PRIVATE_KEY);
    }
    // WITHOUT_SLOW_KEY_CHECKS stops here, after the existence and readability checks.
    if (!mode.mySlowKeyChecks) return null;

    AnalyzeKeyPairResult result;
    try {
      // supplyAsync runs on the common fork-join pool. When get's time limit runs out, it throws
      // the TimeoutException that this method declares.
      result = CompletableFuture.supplyAsync(() -> Ssh.analyzeKeyPair(keyFile, backend)).get(timeoutMs, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag and reports the interruption as a timeout, the only checked
      // exception this method declares.
      Thread.currentThread().interrupt();
      throw new TimeoutException(e.getMessage());
    }
    catch (ExecutionException e) {
      // An exception thrown while parsing becomes an invalid-key result with its cause's message,
      // so it is reported on the key field instead of being thrown.
      result = new InvalidKeyPair(e.getCause().getMessage());
    }
    if (result instanceof InvalidKeyPair invalid) {
      String reason = invalid.getReason();
      // A null reason selects the message without details.
      return new ErrorMessageAndField(reason == null
                                      ? SshBundle.message("ssh.verifier.message.private.key.invalid", keyPath)
                                      : SshBundle.message("ssh.verifier.message.private.key.invalid.0", keyPath, reason),
                                      Field.PRIVATE_KEY);
    }
    return null;
  }
}
