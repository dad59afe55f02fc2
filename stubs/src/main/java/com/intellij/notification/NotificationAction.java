// Stand-in for the host IDE platform API.
package com.intellij.notification;

/** An action offered by a notification; {@link #actionPerformed} runs it. */
public abstract class NotificationAction {
  private final String text;

  protected NotificationAction(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  /**
   * Only the notification is passed here, while the platform's abstract method also receives the
   * action event.
   */
  public abstract void actionPerformed(Notification notification);

  public static NotificationAction createSimple(String text, Runnable action) {
    return new NotificationAction(text) {
      @Override
      public void actionPerformed(Notification notification) {
        action.run();
      }
    };
  }

  public static NotificationAction createSimpleExpiring(String text, Runnable action) {
    return new NotificationAction(text) {
      @Override
      public void actionPerformed(Notification notification) {
        notification.expire();
        action.run();
      }
    };
  }
}
