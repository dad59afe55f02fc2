// Stand-in for the host IDE platform API.
package com.intellij.ui;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import java.awt.Component;

public final class SimpleListCellRenderer<T> implements ListCellRenderer<T> {
  private final DefaultListCellRenderer myDelegate = new DefaultListCellRenderer();
  private final Customizer<? super T> myCustomizer;

  private SimpleListCellRenderer(Customizer<? super T> customizer) {
    myCustomizer = customizer;
  }

  public static <T> SimpleListCellRenderer<T> create(Customizer<? super T> customizer) {
    return new SimpleListCellRenderer<>(customizer);
  }

  @Override
  public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean selected, boolean focused) {
    JLabel label = (JLabel)myDelegate.getListCellRendererComponent(list, value, index, selected, focused);
    myCustomizer.customize(label, value, index);
    return label;
  }

  @FunctionalInterface
  public interface Customizer<T> {
    void customize(JLabel label, T value, int index);
  }
}
