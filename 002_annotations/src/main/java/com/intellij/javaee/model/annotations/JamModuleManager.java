/*
 * Module component, obtained through Module.getComponent, through which root elements are created,
 * looked up by class and released.
 */
package com.intellij.javaee.model.annotations;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleComponent;

public abstract class JamModuleManager implements ModuleComponent {
  public static JamModuleManager getInstance(Module module) {
    return module.getComponent(JamModuleManager.class);
  }

  public abstract <T extends JamRootElement> T initRootElement(Class<T> aClass);
  public abstract <T extends JamRootElement> T getRootElement(Class<T> aClass);
  public abstract <T extends JamRootElement> void releaseRootElement(T element);
}
