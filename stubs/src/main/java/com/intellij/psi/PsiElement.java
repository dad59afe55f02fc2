// Stand-in for the host IDE platform API.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

public interface PsiElement {
  /** The project of the registered class the element belongs to; null while it belongs to none. */
  Project getProject();

  PsiElement getParent();

  String getText();

  GlobalSearchScope getResolveScope();
}
