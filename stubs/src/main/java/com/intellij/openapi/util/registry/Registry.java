// Stand-in for the host IDE platform API.
package com.intellij.openapi.util.registry;

import com.intellij.openapi.application.impl.PluginXml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keys with the defaults of the registryKey entries in plugin.xml; values can be changed at run time. */
public final class Registry {
  private static final Map<String, RegistryValue> values = new ConcurrentHashMap<>();

  private Registry() { }

  public static RegistryValue get(String key) {
    return values.computeIfAbsent(key, k -> {
      for (Map<String, String> attributes : PluginXml.get().extensions("com.intellij.registryKey")) {
        if (k.equals(attributes.get("key"))) return new RegistryValue(attributes.get("defaultValue"));
      }
      throw new java.util.MissingResourceException("Registry key " + k + " is not defined", Registry.class.getName(), k);
    });
  }

  public static boolean is(String key) {
    return get(key).asBoolean();
  }

  public static int intValue(String key) {
    return get(key).asInteger();
  }
}
