// Stand-in for the host IDE platform API.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManagerImpl;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.ExceptionUtil;

import javax.swing.SwingUtilities;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The stand-in host: services from plugin.xml, an application message bus, Swing's EDT as dispatch thread. */
public class Application extends ComponentManagerImpl {
  private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "ApplicationImpl pooled thread");
    thread.setDaemon(true);
    return thread;
  });

  Application() {
    super("applicationService");
  }

  /** Disposes the services and forgets this application; the next getApplication() boots a new one. */
  @Override
  public void dispose() {
    super.dispose();
    Disposer.dispose(this);
    pool.shutdownNow();
    ApplicationManager.forget(this);
  }

  public boolean isUnitTestMode() {
    // Fixed at false here, unlike the platform, which reports true under its test framework.
    return false;
  }

  public boolean isHeadlessEnvironment() {
    return GraphicsEnvironment.isHeadless();
  }

  public boolean isDispatchThread() {
    return SwingUtilities.isEventDispatchThread();
  }

  public boolean isReadAccessAllowed() {
    // Only the dispatch thread has read access here, while the platform also grants it to threads
    // inside a read action.
    return isDispatchThread();
  }

  public boolean isWriteIntentLockAcquired() {
    return isDispatchThread();
  }

  public void assertIsNonDispatchThread() {
    if (isDispatchThread()) throw new IllegalStateException("Must not be called on the event dispatch thread");
  }

  public Future<?> executeOnPooledThread(Runnable action) {
    return pool.submit(action);
  }

  public void invokeLater(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }

  public void invokeLater(Runnable runnable, ModalityState state) {
    // The modality state is ignored here, while the platform honours it.
    SwingUtilities.invokeLater(runnable);
  }

  public void invokeAndWait(Runnable runnable) {
    if (isDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(runnable);
    }
    catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    catch (InvocationTargetException e) {
      ExceptionUtil.rethrow(e.getCause());
    }
  }

  public void invokeAndWait(Runnable runnable, ModalityState state) {
    invokeAndWait(runnable);
  }
}
