/*
 * Presents one SSH configuration manager over an application-wide store and, when built with a
 * project, a project store, routing each entry by its project-level flag. Reads merge both stores,
 * and lookups try the project store before the application one. Changes are bracketed by
 * startCollectingNotifications and handleNotifications, which raise and lower a nesting counter.
 * While the counter is above zero the store listeners only record that something changed, and the
 * outermost handleNotifications publishes at most one SSH_CONFIGS event. The private constructor
 * is reached only through the ProjectLevel and AppLevel subclasses, which pick the mode.
 */
package com.intellij.ssh.config.unified;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.AuthType;
import com.intellij.remote.PresentableId;
import com.intellij.ssh.Ssh;
import com.intellij.ssh.SshBackendLibrary;
import com.intellij.ssh.ui.unified.SshUiData;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SshConfigManagerImpl implements SshConfigManager, Disposable {
  private static final Logger LOG = Logger.getInstance(SshConfigManagerImpl.class);

  @NotNull
  private final SshConfigManagerBase.App myAppBase;
  @Nullable
  private final SshConfigManagerBase.Project myProjectBase;

  /**
   * Listener instances are kept so dispose can unregister exactly the objects that were added.
   */
  private SshConfigManagerBase.Listener myProjectListener;
  private SshConfigManagerBase.Listener myAppListener;

  /**
   * Depth of open collection brackets; while it stays above zero, store changes only set the flags
   * below and nothing is published.
   */
  private int myCollectingChangesLevel = 0;
  /**
   * Set by the store listeners during a bracket, cleared when the outermost bracket opens and
   * again after flushing.
   */
  private boolean myHasAppChanges = false;
  private boolean myHasProjectChanges = false;

  private SshConfigManagerImpl(@Nullable Project project) {
    myAppBase = ApplicationManager.getApplication().getService(SshConfigManagerBase.App.class);

    // Outside any bracket an application store change is published at once on the application bus;
    // inside one it is only recorded.
    myAppListener = new SshConfigManagerBase.Listener() {
      @Override
      public void changed(@NotNull ConfigsData data) {
        if (myCollectingChangesLevel > 0) {
          myHasAppChanges = true;
        }
        else {
          notifyListeners(true);
        }
      }
    };
    myAppBase.addChangeListener(myAppListener);

    if (project != null) {
      myProjectBase = project.getService(SshConfigManagerBase.Project.class);
      // Project store changes go through getMessageBus, which resolves to the project's bus when
      // the store reports a project.
      myProjectListener = new SshConfigManagerBase.Listener() {
        @Override
        public void changed(@NotNull ConfigsData data) {
          if (myCollectingChangesLevel > 0) {
            myHasProjectChanges = true;
          }
          else {
            notifyListeners(false);
          }
        }
      };
      myProjectBase.addChangeListener(myProjectListener);
    }
    else {
      myProjectBase = null;
    }
  }

  /**
   * The entry leaves whichever store matches its level, then its stored auth data is erased, all
   * inside one bracket.
   */
  public void removeDataConfig(@NotNull SshUiData data) {
    startCollectingNotifications();
    if (data.getConfig().isProjectLevel()) {
      // A project-level entry needs the project store, which exists only when a project was given.
      LOG.assertTrue(myProjectBase != null);
      myProjectBase.removeFromSavedAndCurrent(data);
    }
    else {
      myAppBase.removeFromSavedAndCurrent(data);
    }
    data.getConfig().eraseAuthDataFromPasswordSafe();
    handleNotifications(false);
  }

  @Override
  @NotNull
  public List<SshConfig> getConfigs() {
    // Only the last-saved part of the merged data is mapped to configs; unsaved current entries
    // are not included.
    return ContainerUtil.map(getLastSavedAndCurrentData().getLastSavedData(), SshUiData::getConfig);
  }

  @Override
  @NotNull
  public ConfigsData getLastSavedAndCurrentData() {
    // Application data comes first and project data is merged onto it with createMerged.
    ConfigsData data = myAppBase.getLastSavedAndCurrentData();
    if (myProjectBase != null) {
      data = data.createMerged(myProjectBase.getLastSavedAndCurrentData());
    }
    return data;
  }

  @NotNull
  private MessageBus getMessageBus() {
    Project project = myProjectBase != null ? myProjectBase.getProject() : null;
    final MessageBus messageBus;
    if (project != null) {
      messageBus = project.getMessageBus();
    }
    else {
      messageBus = ApplicationManager.getApplication().getMessageBus();
    }
    return messageBus;
  }

  /**
   * Replaces the current (unsaved) entries in each store with the caller's list, partitioned by
   * level through Split.
   */
  public void setCurrentData(@NotNull List<SshUiData> newData, @NotNull Listener source) {
    startCollectingNotifications();

    Split split = new Split(newData);
    if (myProjectBase != null) {
      myProjectBase.setCurrentData(split.myProjectData);
    }
    else {
      // A manager without a project store must not receive project-level entries.
      LOG.assertTrue(split.myProjectData.isEmpty());
    }
    myAppBase.setCurrentData(split.myAppData);

    handleNotifications(false);
  }

  /**
   * Only the outermost start clears the flags, so changes seen inside nested brackets survive to
   * the final flush. Example: start (1), start (2), app change sets myHasAppChanges, handle (1)
   * does nothing, handle (0) publishes once.
   */
  public void startCollectingNotifications() {
    if (myCollectingChangesLevel == 0) {
      myHasAppChanges = false;
      myHasProjectChanges = false;
    }
    myCollectingChangesLevel++;
  }

  /**
   * Every call must pair with an earlier start; only the call that brings the depth back to zero
   * triggers a flush, either now or through invokeLater.
   */
  public void handleNotifications(boolean async) {
    myCollectingChangesLevel--;
    if (myCollectingChangesLevel == 0) {
      if (async) {
        ApplicationManager.getApplication().invokeLater(() -> notifyListenersIfNeeded());
      }
      else {
        notifyListenersIfNeeded();
      }
    }
  }

  /**
   * The level is checked again because a deferred flush may run while a new bracket is open, in
   * which case it publishes nothing.
   */
  private void notifyListenersIfNeeded() {
    if (myCollectingChangesLevel == 0) {
      // A single event is sent per flush: an application change wins and goes to the application
      // bus; a project-only change goes to the project-aware bus.
      if (myHasAppChanges) {
        notifyListeners(true);
      }
      else if (myHasProjectChanges) {
        notifyListeners(false);
      }
      myHasAppChanges = false;
      myHasProjectChanges = false;
    }
  }

  private void notifyListeners(boolean applicationOnly) {
    // For an application-only change the application bus is used even when a project exists.
    MessageBus bus = applicationOnly ? ApplicationManager.getApplication().getMessageBus() : getMessageBus();
    bus.syncPublisher(SSH_CONFIGS).sshConfigsChanged();
  }

  /**
   * Same partitioning as setCurrentData, but each store's applyData is called instead.
   */
  public void applyData(@NotNull List<SshUiData> data, @Nullable Listener source) {
    startCollectingNotifications();

    Split split = new Split(data);
    if (myProjectBase != null) {
      myProjectBase.applyData(split.myProjectData);
    }
    else {
      LOG.assertTrue(split.myProjectData.isEmpty());
    }
    myAppBase.applyData(split.myAppData);

    handleNotifications(false);
  }

  /**
   * Both stores revert their current data to the last saved state inside one bracket, so listeners
   * see at most one event.
   */
  public void disposeCurrentData() {
    startCollectingNotifications();

    if (myProjectBase != null) {
      myProjectBase.applyLastSavedData();
    }
    myAppBase.applyLastSavedData();

    handleNotifications(false);
  }

  /**
   * The entry is stored at its level before its auth data is written to the password safe; both
   * happen before the bracket closes.
   */
  private void addDataConfig(@NotNull SshUiData data) {
    startCollectingNotifications();
    if (data.getConfig().isProjectLevel()) {
      LOG.assertTrue(myProjectBase != null);
      myProjectBase.addToSavedAndCurrent(data);
    }
    else {
      myAppBase.addToSavedAndCurrent(data);
    }
    data.saveAuthDataToPasswordSafe();
    handleNotifications(false);
  }

  @NotNull
  public SshUiData moveDataConfig(@NotNull SshUiData data) {
    LOG.assertTrue(myProjectBase != null);
    startCollectingNotifications();
    if (data.getConfig().isProjectLevel()) {
      myProjectBase.removeFromSavedAndCurrent(data);
      myAppBase.addToSavedAndCurrent(data);
    }
    else {
      myProjectBase.addToSavedAndCurrent(data);
      myAppBase.removeFromSavedAndCurrent(data);
    }
    data.getConfig().setProjectLevel(!data.getConfig().isProjectLevel());
    handleNotifications(false);
    return data;
  }

  @Nullable
  public SshUiData findCurrentDataByName(@Nullable String name) {
    if (StringUtil.isEmpty(name)) return null;

    SshUiData data = null;
    if (myProjectBase != null) {
      data = myProjectBase.findCurrentByDataName(name);
    }
    if (data == null) {
      data = myAppBase.findCurrentByDataName(name);
    }
    return data;
  }

  @Nullable
  public SshUiData findCurrentData(PresentableId id) {
    if (id == null) return null;

    SshUiData data = null;
    if (myProjectBase != null) {
      data = myProjectBase.findCurrentByData(id);
    }
    if (data == null) {
      data = myAppBase.findCurrentByData(id);
    }
    return data;
  }

  @Nullable
  public SshUiData findCurrentDataById(@Nullable String id) {
    if (StringUtil.isEmpty(id)) return null;

    SshUiData data = null;
    if (myProjectBase != null) {
      data = myProjectBase.findCurrentByDataId(id);
    }
    if (data == null) {
      data = myAppBase.findCurrentByDataId(id);
    }
    return data;
  }

  @Override
  @NotNull
  public SshConfig register(boolean isProjectLevel,
                            @Nullable String host,
                            @Nullable String literalPort,
                            @Nullable String username,
                            AuthType authType,
                            @Nullable String password,
                            @Nullable String passphrase,
                            boolean savePassword,
                            boolean savePassphrase,
                            @Nullable String keyPath,
                            @Nullable String customName) {
    // This interface overload always asks for OpenSSH config usage to be forced.
    return registerData(isProjectLevel, host, literalPort, username, authType, password, passphrase, savePassword, savePassphrase,
                        true, keyPath, customName).getConfig();
  }

  @NotNull
  public SshConfig register(boolean isProjectLevel,
                            @Nullable String host,
                            @Nullable String literalPort,
                            @Nullable String username,
                            AuthType authType,
                            @Nullable String password,
                            @Nullable String passphrase,
                            boolean savePassword,
                            boolean savePassphrase,
                            boolean useOpenSSHConfig,
                            @Nullable String keyPath,
                            @Nullable String customName) {
    return registerData(isProjectLevel, host, literalPort, username, authType, password, passphrase, savePassword, savePassphrase,
                        useOpenSSHConfig, keyPath, customName).getConfig();
  }

  @Override
  @NotNull
  public SshUiData register(@NotNull SshUiData data) {
    return registerData(data.getConfig().isProjectLevel(), data.getHost(), data.getLiteralPort(), data.getUserName(), data.getAuthType(),
                        data.getPassword(), data.getPassphrase(), data.isStorePassword(), data.isStorePassphrase(),
                        data.isOpenSshConfigUsageForced(), data.getPrivateKeyFile(), data.getConfig().getCustomName());
  }

  @NotNull
  private SshUiData registerData(boolean isProjectLevel,
                                 @Nullable String host,
                                 @Nullable String literalPort,
                                 @Nullable String username,
                                 AuthType authType,
                                 @Nullable String password,
                                 @Nullable String passphrase,
                                 boolean savePassword,
                                 boolean savePassphrase,
                                 boolean useOpenSSHConfigForced,
                                 @Nullable String keyPath,
                                 @Nullable String customName) {
    // Project-level registration on an application-only manager is rejected before any store is
    // touched.
    if (isProjectLevel && myProjectBase == null) {
      throw new IllegalStateException("Use project service for project-level configs");
    }
    SshConfig.AuthData authData = SshConfig.AuthData.create(password, passphrase, savePassword, savePassphrase);

    // Reuse is attempted only with a non-empty host and a port that parses. The project store is
    // searched only for project-level requests, and the application store is always the fallback,
    // so a project-level request can return an application-level entry.
    if (isConfigured(host, literalPort)) {
      SshUiData existingData = null;
      if (isProjectLevel) {
        existingData = myProjectBase.findExistingData(host, literalPort, username, authType);
      }
      if (existingData == null) {
        existingData = myAppBase.findExistingData(host, literalPort, username, authType);
      }

      if (existingData != null) {
        // Preserve Registered key path or existing one even if it is still transient
        String existingKeyPath = existingData.getPrivateKeyFile();
        // mergeKeyPath decides which key path survives; the two flags record that outcome for
        // mergeAndSaveAuthData. Example: existing "a" and registered "b" with "a" kept gives true
        // and false; when both paths are equal, both flags are true.
        existingData.getConfig().mergeKeyPath(keyPath);
        boolean retainedExistingKeyPath = Objects.equals(existingKeyPath, existingData.getPrivateKeyFile());
        boolean retainedRegisteredKeyPath = Objects.equals(keyPath, existingData.getPrivateKeyFile());
        existingData.mergeAndSaveAuthData(authData, retainedExistingKeyPath, retainedRegisteredKeyPath);
        existingData.getConfig().mergeCustomName(customName);
        return existingData;
      }
    }

    // The numeric port is passed as 0 and the literal port is set on the next line.
    SshConfig config = SshConfig.create(isProjectLevel, host, 0, username, authType, keyPath);

    config.setLiteralPort(literalPort);
    config.setOpenSshConfigUsageForced(useOpenSSHConfigForced);
    SshUiData data = new SshUiData(config, authData);
    addDataConfig(data);
    // The custom name is set after the entry has been stored and the bracket flushed.
    config.setCustomName(customName);

    return data;
  }

  @Nullable
  public SshConfig getConfigFromInitialMappingNameToId(@NotNull String initialName) {
    String id = null;
    if (myProjectBase != null) {
      id = myProjectBase.getIdFromInitialName(initialName);
    }
    if (id == null) {
      id = myAppBase.getIdFromInitialName(initialName);
    }
    if (id == null) return null;
    return findConfigById(id);
  }

  public boolean isPassphraseMayBeRequired(String privateKeyPath) {
    // The answer depends on both the key path and the SSH backend library currently in use.
    return Ssh.isPassphraseMayBeRequired(privateKeyPath, SshBackendLibrary.get());
  }

  @Override
  public void dispose() {
    myAppBase.removeChangeListener(myAppListener);
    myAppListener = null;
    if (myProjectBase != null) {
      myProjectBase.removeChangeListener(myProjectListener);
      myProjectListener = null;
    }
  }

  /**
   * Partitions entries by their project-level flag, keeping input order within each list.
   */
  private static final class Split {
    private final List<SshUiData> myProjectData;
    private final List<SshUiData> myAppData;

    private Split(@NotNull List<SshUiData> data) {
      myProjectData = new ArrayList<>();
      myAppData = new ArrayList<>();

      for (SshUiData datum : data) {
        if (datum.getConfig().isProjectLevel()) {
          myProjectData.add(datum);
        }
        else {
          myAppData.add(datum);
        }
      }
    }
  }

  /**
   * A host and port count as configured only when both are non-empty and parseSshPort returns a
   * value above -1.
   */
  private static boolean isConfigured(@Nullable String host, @Nullable String literalPort) {
    if (StringUtil.isEmpty(host)) return false;
    if (StringUtil.isEmpty(literalPort)) return false;
    return SshConfig.parseSshPort(literalPort) > -1;
  }

  @Override
  @Nullable
  public SshConfig findConfigByName(String name) {
    // Empty names short-circuit to null before any store is searched.
    if (StringUtil.isEmpty(name)) return null;
    return Optional.ofNullable(findCurrentDataByName(name)).map(data -> data.getConfig()).orElse(null);
  }

  @Override
  @Nullable
  public SshConfig findConfigById(String id) {
    if (StringUtil.isEmpty(id)) return null;
    return Optional.ofNullable(findCurrentDataById(id)).map(data -> data.getConfig()).orElse(null);
  }

  @Override
  @Nullable
  public SshConfig findConfig(@Nullable PresentableId id) {
    // A null id is handled inside findCurrentData, which returns null.
    SshUiData data = findCurrentData(id);
    return Optional.ofNullable(data).map(sshUiData -> sshUiData.getConfig()).orElse(null);
  }

  /**
   * Binds the manager to a project, so project-level entries and the project message bus are
   * available.
   */
  public static final class ProjectLevel extends SshConfigManagerImpl {
    public ProjectLevel(@NotNull Project project) {
      super(project);
    }
  }

  /**
   * Builds the manager without a project store; project-level operations are rejected or asserted
   * against.
   */
  public static final class AppLevel extends SshConfigManagerImpl {
    public AppLevel() {
      super(null);
    }
  }
}
