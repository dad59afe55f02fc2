// Stand-in for the host IDE platform API.
package com.intellij.openapi.components;

public enum SettingsCategory {
  /**
   * Only two of the platform's categories exist here.
   */
  TOOLS, OTHER
}
