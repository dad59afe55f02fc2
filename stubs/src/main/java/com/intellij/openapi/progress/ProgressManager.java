// Stand-in for the host IDE platform API.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.impl.CoreProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;

import javax.swing.JComponent;

/** Runs tasks with a cancellable indicator that is current on the running thread. */
public abstract class ProgressManager {
  private static final ThreadLocal<ProgressIndicator> current = new ThreadLocal<>();

  public static ProgressManager getInstance() {
    return ApplicationManager.getApplication().getService(CoreProgressManager.class);
  }

  public static ProgressIndicator getGlobalProgressIndicator() {
    return current.get();
  }

  public ProgressIndicator getProgressIndicator() {
    return current.get();
  }

  /** Runs the task with the given indicator as the current one of this thread. */
  public <T, E extends Throwable> T runProcess(ThrowableComputable<T, E> task, ProgressIndicator indicator) throws E {
    ProgressIndicator previous = current.get();
    current.set(indicator);
    try {
      return task.compute();
    }
    finally {
      current.set(previous);
    }
  }

  public abstract <T, E extends Throwable> T runProcessWithProgressSynchronously(ThrowableComputable<T, E> process,
                                                                                 String title, boolean canBeCanceled,
                                                                                 Project project) throws E;

  /** Returns false when the task was cancelled. */
  public boolean runProcessWithProgressSynchronously(Runnable process, String title, boolean canBeCanceled, Project project,
                                                     JComponent parentComponent) {
    try {
      // parentComponent is ignored here; the platform parents the progress dialog on it.
      runProcessWithProgressSynchronously(() -> {
        process.run();
        return null;
      }, title, canBeCanceled, project);
      return true;
    }
    catch (ProcessCanceledException e) {
      return false;
    }
  }
}
