// Stand-in for the host IDE platform API.
package com.intellij.execution.process;

import java.util.EventObject;

public class ProcessEvent extends EventObject {
  private final String text;

  public ProcessEvent(Object source, String text) {
    super(source);
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
