// Stand-in for the host IDE platform API.
package com.intellij.openapi.util.registry;

public final class RegistryValue {
  private volatile String value;

  RegistryValue(String value) {
    this.value = value;
  }

  public boolean asBoolean() {
    return Boolean.parseBoolean(value);
  }

  public int asInteger() {
    return Integer.parseInt(value.trim());
  }

  public void setValue(boolean value) {
    this.value = String.valueOf(value);
  }
}
