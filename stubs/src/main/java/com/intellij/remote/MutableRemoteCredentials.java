// Stand-in for the host IDE platform API.
package com.intellij.remote;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MutableRemoteCredentials extends RemoteCredentials {
  void setHost(@Nullable String host);

  void setPort(int port);

  void setLiteralPort(String port);

  void setUserName(@Nullable String userName);

  void setPassword(@Nullable String password);

  void setPassphrase(@Nullable String passphrase);

  void setAuthType(@NotNull AuthType authType);

  void setPrivateKeyFile(@Nullable String privateKeyFile);

  void setStorePassword(boolean storePassword);

  void setStorePassphrase(boolean storePassphrase);

  void setOpenSshConfigUsageForced(boolean forced);
}
