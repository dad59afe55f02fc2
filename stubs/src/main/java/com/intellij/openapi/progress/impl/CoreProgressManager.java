// Stand-in for the host IDE platform API.
package com.intellij.openapi.progress.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;

import javax.swing.SwingUtilities;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.concurrent.CompletableFuture;

/**
 * Runs a task in the calling thread; on the event dispatch thread it runs in a pooled thread while
 * the dispatch thread keeps pumping events until the task ends.
 */
@Service
public class CoreProgressManager extends ProgressManager {
  public static CoreProgressManager getInstance() {
    return (CoreProgressManager)ProgressManager.getInstance();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T, E extends Throwable> T runProcessWithProgressSynchronously(ThrowableComputable<T, E> process, String title,
                                                                        boolean canBeCanceled, Project project) throws E {
    // No progress dialog is shown and canBeCanceled is ignored, while the platform runs the task
    // under a modal progress window.
    ProgressIndicator indicator = new EmptyProgressIndicator();
    indicator.setText(title);
    if (!SwingUtilities.isEventDispatchThread()) return runProcess(process, indicator);
    CompletableFuture<T> result = new CompletableFuture<>();
    SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        result.complete(runProcess(process, indicator));
      }
      catch (Throwable t) {
        result.completeExceptionally(t);
      }
      finally {
        SwingUtilities.invokeLater(loop::exit);
      }
    });
    if (!result.isDone()) loop.enter();
    try {
      return result.join();
    }
    catch (java.util.concurrent.CompletionException e) {
      throw (E)e.getCause();
    }
  }
}
