// Stand-in for the host IDE platform API.
package com.intellij.openapi.options.advanced;

import com.intellij.openapi.application.impl.PluginXml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Settings with the defaults of the advancedSetting entries in plugin.xml; settable. */
public final class AdvancedSettings {
  private static final Map<String, String> values = new ConcurrentHashMap<>();

  private AdvancedSettings() { }

  private static String value(String id) {
    return values.computeIfAbsent(id, k -> {
      for (Map<String, String> attributes : PluginXml.get().extensions("com.intellij.advancedSetting")) {
        if (k.equals(attributes.get("id"))) return attributes.getOrDefault("default", "");
      }
      throw new IllegalArgumentException("Advanced setting " + k + " is not defined");
    });
  }

  public static String getString(String id) {
    return value(id);
  }

  public static <T extends Enum<T>> T getEnum(String id, Class<T> enumClass) {
    return Enum.valueOf(enumClass, value(id));
  }

  public static void setString(String id, String value) {
    // The value is kept in memory only, while the platform saves advanced settings with the IDE
    // configuration.
    values.put(id, value);
  }

  public static <T extends Enum<T>> void setEnum(String id, T value) {
    values.put(id, value.name());
  }
}
