/*
 * Tracks a singly linked chain of model elements for each PSI member, in creation order, and
 * reacts to PSI tree changes. The constructor subscribes to the project's tree changes. psiChanged
 * maps each change to its enclosing class, lets every model support widen it to the affected
 * classes, refresh each one with that class's annotated elements and post-process the set, and
 * then notifies every listener. attach and detach are called by the elements themselves and update
 * the chain map under the object lock.
 */
package com.intellij.javaee.model.annotations;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMember;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the element chain of each member and, while events are handled, refreshes the registered
 * model supports on every PSI change and then notifies the listeners.
 */
public class JamManagerImpl extends JamManagerEx {
  private final Project myProject;
  /**
   * Copy-on-write lists let psiChanged iterate a snapshot, so adding or removing a support or
   * listener during notification does not disturb the loop.
   */
  private final List<JamModelSupport> mySupports = new CopyOnWriteArrayList<JamModelSupport>();
  private final List<JamEventListener> myListeners = new CopyOnWriteArrayList<JamEventListener>();
  /**
   * Holds the first element of each member's chain; the remaining elements hang off myNext.
   */
  private final Map<PsiMember, BaseJamMemberElement<?>> myFirstElements = new HashMap<PsiMember, BaseJamMemberElement<?>>();
  private boolean myHandleEvents = true;

  public JamManagerImpl(Project project) {
    myProject = project;
    PsiManager.getInstance(project).addPsiTreeChangeListener(event -> psiChanged(event.getParent()));
  }

  public Project getProject() {
    return myProject;
  }

  public void addJamEventListener(JamEventListener listener) {
    myListeners.add(listener);
  }

  public void addJamEventListener(final JamEventListener listener, Disposable parentDisposable) {
    addJamEventListener(listener);
    // Removal is tied to the parent disposable, so disposing that parent unregisters the listener.
    Disposer.register(parentDisposable, () -> removeJamEventListener(listener));
  }

  public void removeJamEventListener(JamEventListener listener) {
    myListeners.remove(listener);
  }

  public void addModelSupport(JamModelSupport modelSupport) {
    mySupports.add(modelSupport);
  }

  public void removeModelSupport(JamModelSupport modelSupport) {
    mySupports.remove(modelSupport);
  }

  /**
   * Returns the previous setting; events are handled from the start.
   */
  public boolean setHandleEvents(boolean value) {
    final boolean old = myHandleEvents;
    myHandleEvents = value;
    return old;
  }

  public synchronized JamMemberElement getFirstMemberElement(@NotNull final PsiMember member) {
    return myFirstElements.get(member);
  }

  /**
   * Appends at the tail, walking from the first element; elements created as note, bean, stale
   * give note, then bean, then stale.
   */
  synchronized void attach(BaseJamMemberElement<?> element) {
    final PsiMember member = element.getPsiMember();
    BaseJamMemberElement<?> last = myFirstElements.get(member);
    if (last == null) {
      myFirstElements.put(member, element);
      return;
    }
    while (last.myNext != null) last = last.myNext;
    last.myNext = element;
  }

  synchronized void detach(BaseJamMemberElement<?> element) {
    final PsiMember member = element.getPsiMember();
    final BaseJamMemberElement<?> first = myFirstElements.get(member);
    // Removing the head promotes its successor, or drops the member from the map when the head was
    // alone.
    if (first == element) {
      if (element.myNext == null) myFirstElements.remove(member);
      else myFirstElements.put(member, element.myNext);
      return;
    }
    // Otherwise the element is unlinked from its predecessor; an element not found in the chain
    // leaves the chain unchanged.
    for (BaseJamMemberElement<?> e = first; e != null; e = e.myNext) {
      if (e.myNext == element) {
        e.myNext = element.myNext;
        return;
      }
    }
  }

  private void psiChanged(PsiElement element) {
    if (!myHandleEvents) return;
    // The lookup is not strict, so a change whose parent is the class itself still counts; changes
    // outside any class are ignored.
    final PsiClass psiClass = PsiTreeUtil.getParentOfType(element, PsiClass.class, false);
    if (psiClass == null) return;
    for (JamModelSupport support : mySupports) {
      // A fresh ordered set for each support drops duplicates and keeps classes in the order they
      // were added for refreshing.
      final Set<PsiClass> classes = new LinkedHashSet<PsiClass>();
      support.addAffectedClasses(myProject, psiClass, classes);
      for (PsiClass aClass : classes) {
        support.refreshPsiClass(myProject, aClass, AnnotationModelUtil.getAnnotatedElements(aClass));
      }
      support.postRefresh(myProject, classes);
    }
    // Listeners run once per change, after every support has refreshed.
    for (JamEventListener listener : myListeners) {
      listener.eventOccured();
    }
  }
}
