/*
 * Project-level service, fetched through ServiceManager, that holds event listeners and model
 * supports and finds the first model element for a member.
 */
package com.intellij.javaee.model.annotations;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiMember;

import org.jetbrains.annotations.NotNull;

public abstract class JamManager {
  public static JamManager getInstance(final Project project) {
    return ServiceManager.getService(project, JamManager.class);
  }

  public abstract Project getProject();

  public abstract void addJamEventListener (JamEventListener listener);

  /**
   * Overload that also takes a parent Disposable along with the listener.
   */
  public abstract void addJamEventListener (JamEventListener listener, Disposable parentDisposable);

  public abstract void removeJamEventListener (JamEventListener listener);

  /**
   * BaseJamRootElement's constructor calls this, and its dispose calls removeModelSupport with the
   * same support.
   */
  public abstract void addModelSupport(JamModelSupport modelSupport);

  public abstract void removeModelSupport(JamModelSupport modelSupport);

  public abstract JamMemberElement getFirstMemberElement(@NotNull final PsiMember member);
}
