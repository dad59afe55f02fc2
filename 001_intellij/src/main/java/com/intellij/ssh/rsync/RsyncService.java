package com.intellij.ssh.rsync;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import org.jetbrains.annotations.NotNull;

/**
 * The rsync settings: the rsync executable, its options (comma separated) and the shell (SSH)
 * executable rsync connects through.
 */
@State(name = "RsyncSettings", storages = @Storage("rsync.xml"))
public final class RsyncService implements PersistentStateComponent<RsyncService.RsyncState> {
  public static final class RsyncState {
    public String rsyncPath = "rsync";
    public String options = "-zar";
    public String shellPath = "ssh";
  }

  private RsyncState myState = new RsyncState();

  public static @NotNull RsyncService getInstance() {
    return ApplicationManager.getApplication().getService(RsyncService.class);
  }

  public String getRsyncPath() {
    return myState.rsyncPath;
  }

  public String getOptions() {
    return myState.options;
  }

  public String getShellPath() {
    return myState.shellPath;
  }

  @Override
  public RsyncState getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull RsyncState state) {
    myState = state;
  }
}
