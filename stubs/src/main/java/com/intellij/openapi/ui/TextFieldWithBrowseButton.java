// Stand-in for the host IDE platform API.
package com.intellij.openapi.ui;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;

/** A text field with a button that picks a file into it. */
public class TextFieldWithBrowseButton extends JPanel {
  private final JTextField myTextField = new JTextField(30);
  private final JButton myButton = new JButton("...");

  public TextFieldWithBrowseButton() {
    super(new BorderLayout());
    add(myTextField, BorderLayout.CENTER);
    add(myButton, BorderLayout.EAST);
    // Every click opens a Swing file chooser, while the platform component's button does nothing
    // until a browse listener is added.
    myButton.addActionListener(e -> {
      JFileChooser chooser = new JFileChooser(myTextField.getText());
      chooser.setFileHidingEnabled(false);
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        myTextField.setText(chooser.getSelectedFile().getPath());
      }
    });
  }

  public JTextField getTextField() {
    return myTextField;
  }

  public String getText() {
    return myTextField.getText();
  }

  public void setText(String text) {
    myTextField.setText(text);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    myTextField.setEnabled(enabled);
    myButton.setEnabled(enabled);
  }
}
