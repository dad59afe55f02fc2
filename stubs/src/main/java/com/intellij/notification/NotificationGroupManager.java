// Stand-in for the host IDE platform API.
package com.intellij.notification;

import com.intellij.openapi.application.impl.PluginXml;

import java.util.Map;

/** The notification groups declared as {@code notificationGroup} in the plugin descriptors. */
public final class NotificationGroupManager {
  private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();

  public static NotificationGroupManager getInstance() {
    return INSTANCE;
  }

  public NotificationGroup getNotificationGroup(String groupId) {
    for (Map<String, String> group : PluginXml.get().extensions("com.intellij.notificationGroup")) {
      if (groupId.equals(group.get("id"))) return new NotificationGroup(groupId);
    }
    return null;
  }
}
