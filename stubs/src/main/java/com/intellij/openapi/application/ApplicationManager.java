// Stand-in for the host IDE platform API.
package com.intellij.openapi.application;

public final class ApplicationManager {
  private static Application application;

  private ApplicationManager() { }

  /** The application, booted (reading every plugin.xml on the class path) on first use. */
  public static synchronized Application getApplication() {
    if (application == null) application = new Application();
    return application;
  }

  static synchronized void forget(Application disposed) {
    if (application == disposed) application = null;
  }
}
