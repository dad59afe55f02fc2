// Stand-in for the host IDE platform API.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

import javax.swing.*;
import java.awt.*;
import java.util.ArrayList;
import java.util.List;

/** Shown as a small non-modal window with a button per action, or printed when headless. */
public class Notification {
  public enum CollapseActionsDirection { KEEP_LEFTMOST }

  private final String title;
  private final String content;
  private final NotificationType type;
  private final List<NotificationAction> actions = new ArrayList<>();
  private volatile boolean expired;
  private JDialog window;

  /**
   * groupId is dropped, unlike the platform class, which keeps it for getGroupId.
   */
  public Notification(String groupId, String title, String content, NotificationType type) {
    this.title = title;
    this.content = content;
    this.type = type;
  }

  public String getTitle() {
    return title;
  }

  /**
   * This setter and setDropDownText ignore their argument, while the platform class stores it.
   */
  public Notification setCollapseDirection(CollapseActionsDirection direction) {
    return this;
  }

  public Notification setDropDownText(String text) {
    return this;
  }

  public Notification addAction(NotificationAction action) {
    actions.add(action);
    return this;
  }

  public void notify(Project project) {
    // Shown in its own window rather than through the platform's notification bus, and the project
    // goes unused.
    if (GraphicsEnvironment.isHeadless()) {
      StringBuilder text = new StringBuilder("[" + type + "] " + title + ": " + content);
      for (NotificationAction action : actions) text.append(" [").append(action.getText()).append("]");
      System.out.println(text);
      return;
    }
    SwingUtilities.invokeLater(this::show);
  }

  private void show() {
    if (expired) return;
    window = new JDialog((Frame)null, title, Dialog.ModalityType.MODELESS);
    window.setFocusableWindowState(false);
    JPanel panel = new JPanel(new BorderLayout(8, 8));
    panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    panel.add(new JLabel("<html><b>" + title + "</b><br>" + content + "</html>"), BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    for (NotificationAction action : actions) {
      JButton button = new JButton(action.getText());
      button.addActionListener(e -> action.actionPerformed(this));
      buttons.add(button);
    }
    panel.add(buttons, BorderLayout.SOUTH);
    window.setContentPane(panel);
    window.pack();
    Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    window.setLocation(screen.x + screen.width - window.getWidth() - 16, screen.y + screen.height - window.getHeight() - 16);
    window.setVisible(true);
  }

  public void expire() {
    expired = true;
    SwingUtilities.invokeLater(() -> {
      if (window != null) window.dispose();
    });
  }
}
