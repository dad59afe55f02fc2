// Stand-in for the host IDE platform API.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Listeners of one interface; the multicaster calls each of them. */
public final class EventDispatcher<T> {
  private final List<T> listeners = new CopyOnWriteArrayList<>();
  private final T multicaster;

  @SuppressWarnings("unchecked")
  private EventDispatcher(Class<T> listenerClass) {
    multicaster = (T)Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        switch (method.getName()) {
          case "equals": return proxy == args[0];
          case "hashCode": return System.identityHashCode(proxy);
          default: return "Multicaster of " + listenerClass.getName();
        }
      }
      method.setAccessible(true);
      for (T listener : listeners) {
        try {
          method.invoke(listener, args);
        }
        catch (InvocationTargetException e) {
          // Here the first listener exception ends the loop and is rethrown, so later listeners
          // are skipped; the platform dispatcher still calls the remaining listeners.
          throw e.getCause();
        }
      }
      return null;
    });
  }

  public static <T> EventDispatcher<T> create(Class<T> listenerClass) {
    return new EventDispatcher<>(listenerClass);
  }

  public T getMulticaster() {
    return multicaster;
  }

  public void addListener(T listener) {
    listeners.add(listener);
  }

  public void addListener(T listener, Disposable parentDisposable) {
    listeners.add(listener);
    Disposer.register(parentDisposable, () -> removeListener(listener));
  }

  public void removeListener(T listener) {
    listeners.remove(listener);
  }
}
