// Stand-in for the host IDE platform API.
package com.intellij.ui.components;

import javax.swing.JPasswordField;

public class JBPasswordField extends JPasswordField {
  public JBPasswordField() {
  }
}
