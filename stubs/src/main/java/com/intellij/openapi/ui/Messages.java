// Stand-in for the host IDE platform API.
package com.intellij.openapi.ui;

import com.intellij.openapi.diagnostic.Logger;

import javax.swing.JOptionPane;
import java.awt.Component;
import java.awt.GraphicsEnvironment;

/** Message boxes as plain option panes; printed to the log when headless. */
public final class Messages {
  private static final Logger LOG = Logger.getInstance(Messages.class);

  private Messages() { }

  public static void showErrorDialog(Component parent, String message, String title) {
    show(parent, message, title, JOptionPane.ERROR_MESSAGE);
  }

  public static void showInfoMessage(Component parent, String message, String title) {
    show(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
  }

  private static void show(Component parent, String message, String title, int type) {
    if (GraphicsEnvironment.isHeadless()) {
      LOG.info(title + ": " + message);
    }
    else {
      JOptionPane.showMessageDialog(parent, message, title, type);
    }
  }
}
