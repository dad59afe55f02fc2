// Stand-in for the host IDE platform API.
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;

/** An element of the in-memory tree: it knows its parent and reports its changes to the project's PsiManager. */
public abstract class PsiElementBase implements PsiElement {
  private PsiElement parent;

  @Override
  public Project getProject() {
    return parent == null ? null : parent.getProject();
  }

  @Override
  public PsiElement getParent() {
    return parent;
  }

  @Override
  public String getText() {
    return toString();
  }

  /**
   * Always the whole project, not the element's module.
   */
  @Override
  public GlobalSearchScope getResolveScope() {
    return GlobalSearchScope.allScope(getProject());
  }

  /** Called after the subtree under this element changed. */
  protected void changed() {
    Project project = getProject();
    if (project != null) PsiManager.getInstance(project).childrenChanged(this);
  }

  protected static <T extends PsiElement> T adopt(PsiElement parent, T child) {
    if (child instanceof PsiElementBase) ((PsiElementBase)child).parent = parent;
    return child;
  }
}
