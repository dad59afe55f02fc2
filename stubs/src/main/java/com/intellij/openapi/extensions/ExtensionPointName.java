// Stand-in for the host IDE platform API.
package com.intellij.openapi.extensions;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.PluginXml;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** The extensions registered in plugin.xml for this extension point, created once per application. */
public final class ExtensionPointName<T> {
  private static final Map<Application, Map<String, List<?>>> created = new WeakHashMap<>();
  private final String name;

  public ExtensionPointName(String name) {
    this.name = name;
  }

  public static <T> ExtensionPointName<T> create(String name) {
    return new ExtensionPointName<>(name);
  }

  public String getName() {
    return name;
  }

  @SuppressWarnings("unchecked")
  public List<T> getExtensionList() {
    Application application = ApplicationManager.getApplication();
    synchronized (created) {
      return (List<T>)created.computeIfAbsent(application, a -> new java.util.HashMap<>()).computeIfAbsent(name, n -> instantiate());
    }
  }

  private List<T> instantiate() {
    List<T> result = new ArrayList<>();
    for (Map<String, String> attributes : PluginXml.get().extensions(name)) {
      String implementation = attributes.get("implementation");
      // Entries without an implementation attribute are skipped, so bean-style extension points,
      // which the platform fills from their attributes, give nothing here.
      if (implementation == null) continue;
      try {
        Constructor<?> constructor = Class.forName(implementation, true, getClass().getClassLoader()).getDeclaredConstructor();
        constructor.setAccessible(true);
        @SuppressWarnings("unchecked") T extension = (T)constructor.newInstance();
        result.add(extension);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create extension " + implementation + " of " + name, e);
      }
    }
    return Collections.unmodifiableList(result);
  }
}
