// Stand-in for the host IDE platform API.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

/** A modal dialog: the center panel above OK and Cancel buttons. */
public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;

  private final JDialog myDialog;
  private final JButton myOkButton = new JButton("OK");
  private final JButton myCancelButton = new JButton("Cancel");
  private int myExitCode = CANCEL_EXIT_CODE;

  protected DialogWrapper(Project project, boolean canBeParent) {
    // The project and canBeParent arguments are ignored and the owner is whatever window is
    // active, while the platform parents a project dialog to that project's frame.
    Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    myDialog = new JDialog(owner);
    myDialog.setModal(true);
    myDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    myOkButton.addActionListener(e -> doOKAction());
    myCancelButton.addActionListener(e -> doCancelAction());
  }

  protected DialogWrapper(Project project) {
    this(project, true);
  }

  protected abstract JComponent createCenterPanel();

  public JComponent getPreferredFocusedComponent() {
    return null;
  }

  protected void init() {
    JPanel content = new JPanel(new BorderLayout());
    content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    JComponent center = createCenterPanel();
    if (center != null) content.add(center, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(myOkButton);
    buttons.add(myCancelButton);
    content.add(buttons, BorderLayout.SOUTH);
    myDialog.setContentPane(content);
    myDialog.getRootPane().setDefaultButton(myOkButton);
    myDialog.pack();
    myDialog.setLocationRelativeTo(myDialog.getOwner());
  }

  public void setTitle(String title) {
    myDialog.setTitle(title);
  }

  public String getTitle() {
    return myDialog.getTitle();
  }

  public void setOKActionEnabled(boolean enabled) {
    myOkButton.setEnabled(enabled);
  }

  public void setModal(boolean modal) {
    myDialog.setModal(modal);
  }

  public boolean isModal() {
    return myDialog.isModal();
  }

  public Window getWindow() {
    return myDialog;
  }

  /**
   * Closes with the OK code unconditionally, while the platform's version first checks that the OK
   * action is enabled.
   */
  protected void doOKAction() {
    close(OK_EXIT_CODE);
  }

  public void doCancelAction() {
    close(CANCEL_EXIT_CODE);
  }

  public void close(int exitCode) {
    myExitCode = exitCode;
    myDialog.dispose();
  }

  public boolean isOK() {
    return myExitCode == OK_EXIT_CODE;
  }

  public void show() {
    JComponent focused = getPreferredFocusedComponent();
    if (focused != null) focused.requestFocusInWindow();
    myDialog.setVisible(true);
  }

  public boolean showAndGet() {
    show();
    return isOK();
  }
}
