// Stand-in for the host IDE platform API.
package com.intellij.psi;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiModificationTracker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The project's classes (each of a module, or of a library when the module is null), its modification counter and change listeners. */
@Service(Service.Level.PROJECT)
public final class PsiManager {
  private final Project project;
  private final Map<PsiClass, Module> classes = new LinkedHashMap<>();
  private final PsiModificationTracker modificationTracker = new PsiModificationTracker();
  private final List<PsiTreeChangeListener> listeners = new CopyOnWriteArrayList<>();

  private PsiManager(Project project) {
    this.project = project;
  }

  public static PsiManager getInstance(Project project) {
    return project.getService(PsiManager.class);
  }

  public Project getProject() {
    return project;
  }

  public PsiModificationTracker getModificationTracker() {
    return modificationTracker;
  }

  public void addPsiTreeChangeListener(PsiTreeChangeListener listener) {
    listeners.add(listener);
  }

  public PsiClass addClass(PsiClass psiClass, Module module) {
    synchronized (classes) {
      classes.put(psiClass, module);
    }
    psiClass.setProject(project);
    childrenChanged(psiClass);
    return psiClass;
  }

  /** The top-level classes the scope holds. */
  public List<PsiClass> getClasses(GlobalSearchScope scope) {
    List<PsiClass> result = new ArrayList<>();
    synchronized (classes) {
      classes.forEach((psiClass, module) -> {
        if (module == null || scope.isSearchInModuleContent(module)) result.add(psiClass);
      });
    }
    return result;
  }

  /** Counts a change under the element and tells the listeners. */
  public void childrenChanged(PsiElement parent) {
    modificationTracker.incCounter();
    PsiTreeChangeEvent event = new PsiTreeChangeEvent(parent);
    for (PsiTreeChangeListener listener : listeners) listener.childrenChanged(event);
  }
}
