// Stand-in for the host IDE platform API.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.util.ExceptionUtil;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class ProgressIndicatorUtils {
  private ProgressIndicatorUtils() { }

  public static <T> T awaitWithCheckCanceled(Future<T> future) {
    return awaitWithCheckCanceled(future, ProgressManager.getGlobalProgressIndicator());
  }

  /** Waits for the future, checking the indicator for cancellation every few milliseconds. */
  public static <T> T awaitWithCheckCanceled(Future<T> future, ProgressIndicator indicator) {
    while (true) {
      // A null indicator skips the cancellation check entirely, while the platform falls back to
      // ProgressManager.checkCanceled().
      if (indicator != null) indicator.checkCanceled();
      try {
        return future.get(10, TimeUnit.MILLISECONDS);
      }
      catch (TimeoutException ignored) {
      }
      catch (InterruptedException e) {
        throw new ProcessCanceledException(e);
      }
      catch (ExecutionException e) {
        ExceptionUtil.rethrow(e.getCause());
      }
    }
  }
}
