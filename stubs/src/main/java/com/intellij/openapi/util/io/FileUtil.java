// Stand-in for the host IDE platform API.
package com.intellij.openapi.util.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public final class FileUtil {
  private FileUtil() { }

  /** Replaces a leading {@code ~} with the user's home directory. */
  public static String expandUserHome(String path) {
    if (path.equals("~") || path.startsWith("~/") || path.startsWith("~\\")) {
      return System.getProperty("user.home") + path.substring(1);
    }
    return path;
  }

  /** Deletes the file or the directory with all its contents; false if something remains. */
  public static boolean delete(File file) {
    Path root = file.toPath();
    if (!Files.exists(root, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return true;
    try (Stream<Path> paths = Files.walk(root)) {
      paths.sorted(Comparator.reverseOrder()).forEach(path -> {
        try {
          Files.deleteIfExists(path);
        }
        catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      });
      return true;
    }
    catch (IOException | UncheckedIOException e) {
      return false;
    }
  }
}
