// Stand-in for the host IDE platform API.
package com.intellij.notification;

public final class NotificationGroup {
  private final String displayId;

  public NotificationGroup(String displayId) {
    this.displayId = displayId;
  }

  public static NotificationGroup balloonGroup(String displayId, String title) {
    // The title is ignored and no balloon display type is kept, unlike the platform's group.
    return new NotificationGroup(displayId);
  }

  public String getDisplayId() {
    return displayId;
  }

  public Notification createNotification(String title, String content, NotificationType type) {
    return new Notification(displayId, title, content, type);
  }
}
