/*
 * A mutable bean for one saved SSH configuration: host, port kept as text, user, auth type, key
 * path, custom name and two flags. The secrets go through readSecret and writeSecret, whose
 * attributes put the id into the service name. The id should therefore exist, through create or
 * the generating constructor, before secrets are loaded, saved or erased. Display names are built
 * from the custom name and a user@host:port form.
 */
package com.intellij.ssh.config.unified;

import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.Credentials;
import com.intellij.ide.passwordSafe.PasswordSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.AuthType;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A saved SSH configuration (a bean the host stores). Passwords and passphrases are kept in the
 * password safe under the configuration's id, never in the bean.
 */
public class SshConfig implements Cloneable {
  /**
   * The kinds of secret. Each is both the user name in the credential attributes and the user name
   * stored with the secret.
   */
  private static final String PASSWORD = "password";
  private static final String PASSPHRASE = "passphrase";

  /**
   * Null unless the generating constructor ran; attributes() puts it into the service name as it
   * is.
   */
  private String myId;
  private @Nullable String myCustomName;
  private @Nullable String myHost;
  /**
   * Kept as text so an invalid entry survives editing; getPort falls back to 22 when the text does
   * not parse.
   */
  private @Nullable String myLiteralPort = "22";
  private @Nullable String myUsername;
  private @NotNull AuthType myAuthType = AuthType.PASSWORD;
  private @Nullable String myKeyPath;
  private boolean myProjectLevel;
  private boolean myOpenSshConfigUsageForced;

  public SshConfig() {
    this(false);
  }

  /**
   * A random UUID gives each new configuration its own password safe entries.
   */
  public SshConfig(boolean generateId) {
    if (generateId) myId = UUID.randomUUID().toString();
  }

  /**
   * Builds a config with a fresh id. A null authType keeps the PASSWORD default, while a null
   * host, username or key path is stored as null.
   */
  public static @NotNull SshConfig create(boolean projectLevel, @Nullable String host, int port, @Nullable String username,
                                          @Nullable AuthType authType, @Nullable String keyPath) {
    SshConfig config = new SshConfig(true);
    config.setProjectLevel(projectLevel);
    config.setHost(host);
    config.setPort(port);
    config.setUsername(username);
    if (authType != null) config.setAuthType(authType);
    config.setKeyPath(keyPath);
    return config;
  }

  /** The port, or -1 when the text is not a port number (1..65535). */
  public static int parseSshPort(@Nullable String literalPort) {
    try {
      // notNullize turns null into empty text, which fails parsing and gives -1. Spaces are
      // trimmed, so " 2222 " gives 2222, while 0 or 70000 give -1.
      int port = Integer.parseInt(StringUtil.notNullize(literalPort).trim());
      return port > 0 && port <= 65535 ? port : -1;
    }
    catch (NumberFormatException e) {
      return -1;
    }
  }

  public String getId() {
    return myId;
  }

  public @Nullable String getCustomName() {
    return myCustomName;
  }

  public void setCustomName(@Nullable String customName) {
    // A blank name is stored as null, so getName falls back to user@host:port.
    myCustomName = StringUtil.nullize(customName, true);
  }

  public @NotNull String getHost() {
    // Never null: an unset host reads as empty text.
    return StringUtil.notNullize(myHost);
  }

  public void setHost(@Nullable String host) {
    myHost = host;
  }

  public @Nullable String getLiteralPort() {
    return myLiteralPort;
  }

  public void setLiteralPort(@Nullable String literalPort) {
    myLiteralPort = literalPort;
  }

  /** The port number; 22 when the literal port is not a valid one. */
  public int getPort() {
    // For example, "abc" parses to -1, which this turns into 22.
    int port = parseSshPort(myLiteralPort);
    return port < 0 ? 22 : port;
  }

  public void setPort(int port) {
    // Stores the number as given. A value outside 1..65535 is kept as text and read back by
    // getPort as 22.
    myLiteralPort = String.valueOf(port);
  }

  public @NotNull String getUsername() {
    return StringUtil.notNullize(myUsername);
  }

  public void setUsername(@Nullable String username) {
    myUsername = username;
  }

  public @NotNull AuthType getAuthType() {
    return myAuthType;
  }

  public void setAuthType(@NotNull AuthType authType) {
    myAuthType = authType;
  }

  public @Nullable String getKeyPath() {
    return myKeyPath;
  }

  public void setKeyPath(@Nullable String keyPath) {
    myKeyPath = keyPath;
  }

  public boolean isProjectLevel() {
    return myProjectLevel;
  }

  public void setProjectLevel(boolean projectLevel) {
    myProjectLevel = projectLevel;
  }

  public boolean isOpenSshConfigUsageForced() {
    return myOpenSshConfigUsageForced;
  }

  public void setOpenSshConfigUsageForced(boolean openSshConfigUsageForced) {
    myOpenSshConfigUsageForced = openSshConfigUsageForced;
  }

  /** {@code user@host:port}, without the user when there is none. */
  private @NotNull String getPresentableShortName() {
    // An empty user drops the @: host example.com with port 22 gives example.com:22, and a null
    // literal port gives example.com: with nothing after the colon.
    String user = StringUtil.isEmpty(myUsername) ? "" : myUsername + "@";
    return user + getHost() + ":" + StringUtil.notNullize(myLiteralPort);
  }

  /** The custom name when there is one, otherwise {@code user@host:port}. */
  public @NotNull String getName() {
    return myCustomName != null ? myCustomName : getPresentableShortName();
  }

  public @NotNull String getPresentableFullName() {
    return myCustomName != null ? myCustomName + " (" + getPresentableShortName() + ")" : getPresentableShortName();
  }

  /** A registered key path replaces the current one; an empty one keeps it. */
  public void mergeKeyPath(@Nullable String keyPath) {
    // Only the empty check applies here, so a key path of spaces still replaces the current one,
    // unlike a name of spaces.
    if (!StringUtil.isEmpty(keyPath)) myKeyPath = keyPath;
  }

  /** A registered name replaces the current one; an empty one keeps it. */
  public void mergeCustomName(@Nullable String customName) {
    if (!StringUtil.isEmptyOrSpaces(customName)) myCustomName = customName;
  }

  public @NotNull AuthData loadAuthDataFromPasswordSafe() {
    String password = readSecret(PASSWORD);
    String passphrase = readSecret(PASSPHRASE);
    // The save flags come from presence: a secret found in the safe is reported as one to keep
    // saving.
    return AuthData.create(password, passphrase, password != null, passphrase != null);
  }

  /** Stores the secrets whose save flag is set and erases the others. */
  public void saveAuthDataToPasswordSafe(@NotNull AuthData authData) {
    // Writing null erases the entry, so clearing a flag removes a secret stored earlier.
    writeSecret(PASSWORD, authData.isSavePassword() ? authData.getPassword() : null);
    writeSecret(PASSPHRASE, authData.isSavePassphrase() ? authData.getPassphrase() : null);
  }

  public void eraseAuthDataFromPasswordSafe() {
    writeSecret(PASSWORD, null);
    writeSecret(PASSPHRASE, null);
  }

  private @NotNull CredentialAttributes attributes(@NotNull String kind) {
    // The service name carries the id, so configs with the same id, such as a clone, reach the
    // same entries.
    return new CredentialAttributes("SSH configuration " + myId, kind);
  }

  private @Nullable String readSecret(@NotNull String kind) {
    Credentials credentials = PasswordSafe.getInstance().get(attributes(kind));
    // No stored entry gives null, which loadAuthDataFromPasswordSafe turns into a cleared save
    // flag.
    return credentials == null ? null : credentials.getPasswordAsString();
  }

  private void writeSecret(@NotNull String kind, @Nullable String secret) {
    PasswordSafe.getInstance().set(attributes(kind), secret == null ? null : new Credentials(kind, secret));
  }

  /** A copy with the same id. */
  @Override
  public @NotNull SshConfig clone() {
    try {
      // A field-by-field copy. Because the id is the same, the copy reaches the same password safe
      // entries.
      return (SshConfig)super.clone();
    }
    catch (CloneNotSupportedException e) {
      // This cannot be reached, since the class implements Cloneable.
      throw new AssertionError(e);
    }
  }

  @Override
  public String toString() {
    return getPresentableFullName();
  }

  /** A password and a key passphrase, each with whether it is to be kept in the password safe. */
  public static final class AuthData {
    private final @Nullable String myPassword;
    private final @Nullable String myPassphrase;
    private final boolean mySavePassword;
    private final boolean mySavePassphrase;

    /**
     * The values are fixed at creation, and instances come only from create.
     */
    private AuthData(@Nullable String password, @Nullable String passphrase, boolean savePassword, boolean savePassphrase) {
      myPassword = password;
      myPassphrase = passphrase;
      mySavePassword = savePassword;
      mySavePassphrase = savePassphrase;
    }

    public static @NotNull AuthData create(@Nullable String password, @Nullable String passphrase,
                                           boolean savePassword, boolean savePassphrase) {
      return new AuthData(password, passphrase, savePassword, savePassphrase);
    }

    public @Nullable String getPassword() {
      return myPassword;
    }

    public @Nullable String getPassphrase() {
      return myPassphrase;
    }

    public boolean isSavePassword() {
      return mySavePassword;
    }

    public boolean isSavePassphrase() {
      return mySavePassphrase;
    }
  }
}
