// Stand-in for the host IDE platform API.
package com.intellij.ui;

import javax.swing.DefaultComboBoxModel;

/** All constants of an enum, the first one selected. */
public class EnumComboBoxModel<E extends Enum<E>> extends DefaultComboBoxModel<E> {
  public EnumComboBoxModel(Class<E> enumClass) {
    super(enumClass.getEnumConstants());
  }
}
