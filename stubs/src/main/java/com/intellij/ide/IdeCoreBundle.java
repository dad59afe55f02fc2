// Stand-in for the host IDE platform API.
package com.intellij.ide;

import java.text.MessageFormat;
import java.util.Map;

public final class IdeCoreBundle {
  /**
   * Holds a single message, while the platform bundle reads its messages from a resource bundle.
   */
  private static final Map<String, String> MESSAGES = Map.of("progress.message.connecting.to", "Connecting to {0}");

  private IdeCoreBundle() { }

  public static String message(String key, Object... params) {
    return MessageFormat.format(MESSAGES.getOrDefault(key, key), params);
  }
}
