// Stand-in for the host IDE platform API.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

import java.util.EventListener;

public interface ProcessListener extends EventListener {
  /**
   * Only text events exist here; the platform listener also gets start and termination callbacks.
   */
  default void onTextAvailable(ProcessEvent event, Key<?> outputType) { }
}
