// Stand-in for the host IDE platform API.
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.impl.PluginXml;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Services of one level ({@code applicationService}, {@code projectService}, ...): the implementations
 * named in plugin.xml, or the class itself when it is annotated {@link Service}; created on first use.
 */
public final class ServiceContainer {
  private final ComponentManager owner;
  private final Map<String, String> implementations = new HashMap<>();
  private final Map<Class<?>, Object> instances = new HashMap<>();

  public ServiceContainer(ComponentManager owner, String extensionName) {
    this.owner = owner;
    for (Map<String, String> attributes : PluginXml.get().extensions("com.intellij." + extensionName)) {
      String implementation = attributes.get("serviceImplementation");
      String key = attributes.getOrDefault("serviceInterface", implementation);
      if (implementation != null) implementations.put(key, implementation);
    }
  }

  @SuppressWarnings("unchecked")
  public synchronized <T> T getService(Class<T> serviceClass) {
    Object instance = instances.get(serviceClass);
    if (instance != null) return (T)instance;
    if (owner.isDisposed()) return null;
    Class<?> implementation;
    String name = implementations.get(serviceClass.getName());
    try {
      if (name != null) implementation = Class.forName(name, true, serviceClass.getClassLoader());
      else if (serviceClass.isAnnotationPresent(Service.class)) implementation = serviceClass;
      else return null;
      instance = create(implementation);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e instanceof InvocationTargetException ? e.getCause() : e);
    }
    instances.put(serviceClass, instance);
    if (instance instanceof Disposable) Disposer.register(owner, (Disposable)instance);
    return (T)instance;
  }

  private Object create(Class<?> implementation) throws ReflectiveOperationException {
    for (Constructor<?> constructor : implementation.getDeclaredConstructors()) {
      Class<?>[] types = constructor.getParameterTypes();
      if (types.length == 1 && types[0].isInstance(owner)) {
        constructor.setAccessible(true);
        return constructor.newInstance(owner);
      }
    }
    Constructor<?> constructor = implementation.getDeclaredConstructor();
    constructor.setAccessible(true);
    return constructor.newInstance();
  }
}
