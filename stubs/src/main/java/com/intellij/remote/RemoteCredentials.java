// Stand-in for the host IDE platform API.
package com.intellij.remote;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RemoteCredentials {
  @NotNull String getHost();

  int getPort();

  String getLiteralPort();

  @Nullable String getUserName();

  @Nullable String getPassword();

  @Nullable String getPassphrase();

  @NotNull AuthType getAuthType();

  @NotNull String getPrivateKeyFile();

  boolean isStorePassword();

  boolean isStorePassphrase();

  boolean isOpenSshConfigUsageForced();

  default boolean isSkippingHostKeyVerification() {
    return false;
  }

  default @Nullable SshConnectionConfigPatch getConnectionConfigPatch() {
    return null;
  }
}
