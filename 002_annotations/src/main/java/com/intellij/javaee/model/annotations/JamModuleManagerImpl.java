/*
 * Caches one root element per class for its module, building it reflectively on first request and
 * disposing it on release. All three methods share the object lock, so concurrent callers get the
 * same instance.
 */
package com.intellij.javaee.model.annotations;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates each root element class once per module, through its constructor taking the module.
 */
public class JamModuleManagerImpl extends JamModuleManager {
  private final Module myModule;
  private final Map<Class<?>, JamRootElement> myRootElements = new HashMap<Class<?>, JamRootElement>();

  public JamModuleManagerImpl(Module module) {
    myModule = module;
  }

  public synchronized <T extends JamRootElement> T initRootElement(Class<T> aClass) {
    T element = getRootElement(aClass);
    if (element == null) {
      try {
        final Constructor<T> constructor = aClass.getDeclaredConstructor(Module.class);
        // The constructor that takes the Module may be non-public.
        constructor.setAccessible(true);
        element = constructor.newInstance(myModule);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + aClass.getName(), e);
      }
      myRootElements.put(aClass, element);
    }
    return element;
  }

  public synchronized <T extends JamRootElement> T getRootElement(Class<T> aClass) {
    return aClass.cast(myRootElements.get(aClass));
  }

  public synchronized <T extends JamRootElement> void releaseRootElement(T element) {
    // Disposal happens only when the element was cached, so a second release does nothing.
    if (myRootElements.values().remove(element)) {
      Disposer.dispose(element);
    }
  }
}
