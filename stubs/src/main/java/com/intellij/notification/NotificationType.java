// Stand-in for the host IDE platform API.
package com.intellij.notification;

public enum NotificationType {
  /**
   * Only WARNING exists here; the platform also has INFORMATION and ERROR.
   */
  WARNING
}
