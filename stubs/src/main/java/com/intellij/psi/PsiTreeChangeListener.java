// Stand-in for the host IDE platform API.
package com.intellij.psi;

import java.util.EventListener;

public interface PsiTreeChangeListener extends EventListener {
  void childrenChanged(PsiTreeChangeEvent event);
}
