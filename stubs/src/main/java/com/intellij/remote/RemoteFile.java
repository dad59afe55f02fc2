// Stand-in for the host IDE platform API.
package com.intellij.remote;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A path on a remote machine, written with that machine's separators. */
public final class RemoteFile {
  private final String myPath;

  private RemoteFile(@NotNull String path) {
    myPath = path;
  }

  public @NotNull String getPath() {
    return myPath;
  }

  public static @NotNull RemoteFile createRemoteFile(@NotNull String path, boolean isWindows) {
    return new RemoteFile(isWindows ? path.replace('/', '\\') : path.replace('\\', '/'));
  }

  /** A drive letter path (`C:\…`, `C:/…`) or a UNC path (`\\server\…`). */
  public static boolean isWindowsPath(@Nullable String path) {
    if (path == null) return false;
    return path.length() > 1 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':' || path.startsWith("\\\\");
  }
}
