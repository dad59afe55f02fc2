// Stand-in for the host IDE platform API.
package com.intellij.execution.configurations;

import java.io.File;

public final class PathEnvironmentVariableUtil {
  private PathEnvironmentVariableUtil() { }

  /** The first executable file of that name in the directories of PATH, or null. */
  public static File findInPath(String fileBaseName) {
    String path = System.getenv("PATH");
    if (path == null) return null;
    for (String dir : path.split(File.pathSeparator)) {
      if (dir.isEmpty()) continue;
      File file = new File(dir, fileBaseName);
      if (file.isFile() && file.canExecute()) return file;
      File exe = new File(dir, fileBaseName + ".exe");
      if (File.separatorChar == '\\' && exe.isFile()) return exe;
    }
    return null;
  }

  public static File findExecutableInPathOnAnyOS(String baseName) {
    return findInPath(baseName);
  }
}
