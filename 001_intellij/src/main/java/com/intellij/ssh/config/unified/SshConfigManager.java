/*
 * Declares the access point to saved SSH configurations, with two message-bus topics that announce
 * changes to the set and to stored secrets. getInstance picks the application service for a null
 * project and the project's service otherwise. Configurations are registered either from separate
 * fields and secrets or from UI data, and are found by name, id or presentable id. ConfigsData
 * pairs the last saved UI data with the current edits as unmodifiable snapshots.
 */
package com.intellij.ssh.config.unified;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.remote.AuthType;
import com.intellij.remote.PresentableId;
import com.intellij.ssh.ui.unified.SshUiData;
import com.intellij.util.messages.Topic;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The saved SSH configurations: application-level ones, plus the project's own when obtained for a
 * project.
 */
public interface SshConfigManager {
  /** Published once per change of the configurations. */
  Topic<Listener> SSH_CONFIGS = new Topic<>("SSH configurations", Listener.class);
  /** Published when the stored password or passphrase of a configuration changed. */
  Topic<SshConfigAuthListener> SSH_CONFIG_AUTH = new Topic<>("SSH configuration auth data", SshConfigAuthListener.class);

  static @NotNull SshConfigManager getInstance(@Nullable Project project) {
    // A null project selects the application-level service, and a non-null one selects that
    // project's service.
    return project == null
           ? ApplicationManager.getApplication().getService(SshConfigManager.class)
           : project.getService(SshConfigManager.class);
  }

  @NotNull List<SshConfig> getConfigs();

  @NotNull ConfigsData getLastSavedAndCurrentData();

  /**
   * The port arrives as text and may be invalid; SshConfig.parseSshPort gives -1 for such text.
   */
  @NotNull SshConfig register(boolean isProjectLevel,
                              @Nullable String host,
                              @Nullable String literalPort,
                              @Nullable String username,
                              AuthType authType,
                              @Nullable String password,
                              @Nullable String passphrase,
                              boolean savePassword,
                              boolean savePassphrase,
                              @Nullable String keyPath,
                              @Nullable String customName);

  @NotNull SshUiData register(@NotNull SshUiData data);

  /**
   * Each lookup returns null when no configuration matches.
   */
  @Nullable SshConfig findConfigByName(String name);

  @Nullable SshConfig findConfigById(String id);

  @Nullable SshConfig findConfig(@Nullable PresentableId id);

  interface Listener {
    void sshConfigsChanged();
  }

  interface SshConfigAuthListener {
    void sshConfigAuthDataChanged(@NotNull SshConfig sshConfig);
  }

  /** The last saved configurations and the current (edited) ones. */
  final class ConfigsData {
    private final @NotNull List<SshUiData> myLastSavedData;
    private final @NotNull List<SshUiData> myCurrentData;

    /**
     * Both lists are empty.
     */
    public ConfigsData() {
      this(List.of(), List.of());
    }

    public ConfigsData(@NotNull SshUiData data) {
      // The one item is both the last saved and the current state, so nothing differs between them
      // yet.
      this(List.of(data), List.of(data));
    }

    public ConfigsData(@NotNull List<SshUiData> lastSavedData, @NotNull List<SshUiData> currentData) {
      // List.copyOf makes unmodifiable copies and throws NullPointerException on a null element,
      // so later changes to the passed lists do not show here.
      myLastSavedData = List.copyOf(lastSavedData);
      myCurrentData = List.copyOf(currentData);
    }

    public @NotNull List<SshUiData> getLastSavedData() {
      return myLastSavedData;
    }

    public @NotNull List<SshUiData> getCurrentData() {
      return myCurrentData;
    }

    public @NotNull ConfigsData createWithCurrentData(@NotNull List<SshUiData> currentData) {
      // Keeps the saved side and takes the new current list.
      return new ConfigsData(myLastSavedData, currentData);
    }

    /** Both lists of this followed by those of other. */
    public @NotNull ConfigsData createMerged(@NotNull ConfigsData other) {
      // Merges by plain concatenation on each side, [a] and [b] giving [a, b], without removing
      // duplicates.
      return new ConfigsData(concat(myLastSavedData, other.myLastSavedData), concat(myCurrentData, other.myCurrentData));
    }

    private static List<SshUiData> concat(List<SshUiData> first, List<SshUiData> second) {
      // A fresh mutable list; the constructor then copies it into an unmodifiable one.
      List<SshUiData> result = new ArrayList<>(first);
      result.addAll(second);
      return result;
    }
  }
}
