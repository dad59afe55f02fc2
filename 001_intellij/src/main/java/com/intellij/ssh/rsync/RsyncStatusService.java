/*
 * Keeps a cached verdict on whether the configured rsync tool can run, and validates the rsync and
 * ssh executables by launching them with a version flag. getCachedRsyncStatus returns the current
 * status at once and schedules a recheck on a pooled-thread alarm. That recheck, or a direct call
 * to checkIfRSyncCommandExists, stores the new status and notifies listeners. Validation finds
 * each command as a file or through PATH, runs it and reads the first line of its output,
 * returning a localized error message or null when the tool looks usable.
 */
package com.intellij.ssh.rsync;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.execution.configurations.PtyCommandLine;
import com.intellij.execution.process.ScriptRunnerUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ssh.RSyncUtil;
import com.intellij.ssh.SshBundle;
import com.intellij.util.Alarm;
import com.intellij.util.EventDispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RsyncStatusService implements Disposable {
  private static final Logger LOG = Logger.getInstance(RsyncStatusService.class);

  public enum Status {
    INSTALLED_AND_CONFIGURED,
    NOT_INSTALLED_OR_CONFIGURED,
    UNKNOWN
  }

  public interface Listener extends EventListener {
    /**
     * @see RsyncStatusService#getCachedRsyncStatus()
     */
    void statusChanged();
  }

  /**
   * Runs scheduled status checks off the UI thread; it is created with this service as its parent
   * disposable, so it is disposed together with the service.
   */
  private final Alarm myAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);
  private final EventDispatcher<Listener> myDispatcher = EventDispatcher.create(Listener.class);
  /**
   * Volatile because it is written by the alarm thread or by any caller of
   * checkIfRSyncCommandExists and read from any thread; it stays UNKNOWN until the first check
   * completes.
   */
  private volatile Status myRsyncStatus = Status.UNKNOWN;

  public static @NotNull RsyncStatusService getInstance() {
    return ApplicationManager.getApplication().getService(RsyncStatusService.class);
  }

  /**
   * Checking whether RSync works can be time consuming because it's required to launch an external process.
   * So, in order to provide fast and simple access to the current status of RSync tool, this method doesn't provide
   * a guarantee, that RSync exists or not. Instead, the cached result is returned and a recalculation is scheduled,
   * replacing any pending one. See {@link #addListener(Listener, Disposable) } for details.
   * @return current cached status of RSync.
   * To get instant calculation of whether RSync exists or not {@link #checkIfRSyncCommandExists()} should be used instead
   */
  public Status getCachedRsyncStatus() {
    requestStatusRefresh();
    return myRsyncStatus;
  }

  private void requestStatusRefresh() {
    // Cancelling first means a burst of reads leaves a single pending check, so rsync is launched
    // once. While the status is UNKNOWN the check runs without delay; after that a read at time t
    // schedules it for t+2000 ms, and each later read moves it to its own time plus 2000 ms.
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(() -> checkIfRSyncCommandExists(), myRsyncStatus == Status.UNKNOWN ? 0 : 2000);
  }

  /**
   * Calculates actual Rsync status and returns the result.
   * Listeners are notified via {@link Listener#statusChanged()} once the result is known.
   * After this calculation is finished myRsyncStatus acquires new value which can be obtained
   * with {@link #getCachedRsyncStatus()} immediately
   */
  public boolean checkIfRSyncCommandExists() {
    // Drops any scheduled recheck, because this call produces a fresh result itself.
    myAlarm.cancelAllRequests();
    boolean exists = doCheckIfRsyncCommandExists();
    myRsyncStatus = exists ? Status.INSTALLED_AND_CONFIGURED : Status.NOT_INSTALLED_OR_CONFIGURED;
    // Listeners are notified after every check, even when the status did not change.
    myDispatcher.getMulticaster().statusChanged();
    return exists;
  }

  private static boolean doCheckIfRsyncCommandExists() {
    // Uses the stored settings but skips the ssh check, so the shell has no effect on the cached
    // status.
    return validateRsyncCommand() == null;
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  public static @Nullable String validateRsyncCommand(@NlsSafe String rsync,
                                                      @NlsSafe String rsyncOptions,
                                                      @NlsSafe String shell,
                                                      boolean validateSsh) {

    // The options string is split on commas, so "-a,-z" becomes the arguments -a and -z, with
    // --version added after them. The rsync error is returned first; the shell is checked with -V
    // only when validateSsh is true.
    String rsyncMessage = validateTool(rsync, StringUtil.split(rsyncOptions, ","), "--version", "Rsync");
    if (rsyncMessage != null) {
      return rsyncMessage;
    }
    if (validateSsh) {
      String message = validateTool(shell, Collections.emptyList(), "-V", "SSH");
      if (message != null) {
        return message;
      }
    }
    return null;
  }

  private static @Nullable String validateTool(String command, List<String> options, String versionOption, String toolName) {
    if (StringUtil.isEmptyOrSpaces(command)) {
      return SshBundle.message("path.validation.rsync.command.is.not.provided", toolName);
    }

    // A command that is not an existing path, such as a bare name, is looked up in PATH instead.
    File executablePath = new File(command);
    if (!executablePath.exists()) {
      executablePath = PathEnvironmentVariableUtil.findExecutableInPathOnAnyOS(command);
      if (executablePath == null) {
        LOG.debug(command + " not found in Path");
        return SshBundle.message("path.validation.rsync.not.found.in.path", command, toolName);
      }
    }

    PtyCommandLine commandLine = new PtyCommandLine(new GeneralCommandLine(executablePath.getAbsolutePath()));
    commandLine.withConsoleMode(false);
    List<String> parameters = new ArrayList<>(options);
    parameters.add(versionOption);
    commandLine.addParameters(parameters);

    try {
      RSyncUtil.updateCommandLineIfWSL(commandLine, executablePath);

      @Nls String commandOutput;
      // On the event dispatch thread the process runs under a cancellable modal progress, so the
      // UI does not freeze while it waits for output; on other threads it runs directly.
      if (ApplicationManager.getApplication().isDispatchThread()) {
        commandOutput = ProgressManager.getInstance().runProcessWithProgressSynchronously(
          (ThrowableComputable<String, ExecutionException>)() -> ScriptRunnerUtil.getProcessOutput(commandLine),
          SshBundle.message("progress.title.version", toolName), true, null);
      }
      else {
        commandOutput = ScriptRunnerUtil.getProcessOutput(commandLine);
      }
      if (commandOutput == null) {
        return SshBundle.message("path.validation.failed.to.execute.rsync.command.0", command, toolName);
      }

      // Only the first output line is examined. Text containing "command not found" or "unknown
      // option" is reported as an error. Anything else, including empty output, counts as a
      // working tool, and the line is logged as its version.
      String firstLine = commandOutput.split("\n")[0];
      if (firstLine.matches(".*command not found.*")) {
        LOG.info("Tool not found for " + executablePath);
        return SshBundle.message("path.validation.rsync.command.0.was.not.found", command, toolName);
      }
      else if (firstLine.matches(".*unknown option.*")) {
        LOG.info("Incorrect options for " + executablePath);
        return SshBundle.message("options.validation.rsync.command.0.are.not.correct", options);
      }
      LOG.info("Tool version: " + firstLine);
      return null;
    }
    catch (ExecutionException e) {
      LOG.error("Error during execution of command " + command);
      return SshBundle.message("path.validation.failed.to.execute.rsync.command.0", command, toolName);
    }
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  public static @Nullable String validateRsyncCommand() {
    return validateRsyncCommand(false);
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  public static @Nullable String validateRsyncCommand(boolean validateSSh) {
    // Reads the rsync path, options and shell path from RsyncService on every call, so the result
    // follows the current settings.
    return validateRsyncCommand(RsyncService.getInstance().getRsyncPath(), RsyncService.getInstance().getOptions(),
                                RsyncService.getInstance().getShellPath(), validateSSh);
  }

  /**
   * @see #getCachedRsyncStatus() for details about {@link Listener} behavior
   */
  public void addListener(@NotNull Listener listener, @NotNull Disposable disposable) {
    myDispatcher.addListener(listener, disposable);
  }

  @Override
  public void dispose() {
  }
}
