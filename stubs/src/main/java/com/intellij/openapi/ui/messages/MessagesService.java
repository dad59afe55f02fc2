// Stand-in for the host IDE platform API.
package com.intellij.openapi.ui.messages;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import java.awt.Component;
import java.awt.GraphicsEnvironment;

/** Message dialogs as plain option panes; headless, the message is logged and no option is chosen (-1). */
public class MessagesService {
  private static final Logger LOG = Logger.getInstance(MessagesService.class);
  private static final MessagesService INSTANCE = new MessagesService();

  public static MessagesService getInstance() {
    return INSTANCE;
  }

  /**
   * Project, focus index, do-not-ask option, UI choice and help id are ignored, while the platform
   * shows the do-not-ask checkbox and a help button.
   */
  public int showMessageDialog(Project project, Component parentComponent, String message, String title, String[] options,
                               int defaultOptionIndex, int focusedOptionIndex, Icon icon, Object doNotAskOption,
                               boolean alwaysUseIdeaUI, String helpId) {
    if (GraphicsEnvironment.isHeadless()) {
      LOG.info(title + ": " + message);
      return -1;
    }
    return JOptionPane.showOptionDialog(parentComponent, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, icon,
                                        options, defaultOptionIndex >= 0 ? options[defaultOptionIndex] : null);
  }
}
