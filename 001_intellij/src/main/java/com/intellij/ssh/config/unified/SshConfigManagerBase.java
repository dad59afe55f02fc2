/*
 * Persists SSH connection configs and tracks two lists of them, the last saved list and the
 * current, possibly edited list, held together in one ConfigsData value. The platform calls
 * getState to serialize the saved configs and loadState to rebuild both lists from storage.
 * Mutators such as setCurrentData, applyData and removeFromSavedAndCurrent assign a new
 * ConfigsData and then notify registered listeners with the previous current list and the new one.
 * A message bus subscription reloads password-safe auth data for a config in both lists when its
 * auth changes, and application-level and project-level subclasses differ only in the project
 * passed in.
 */
package com.intellij.ssh.config.unified;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.SettingsCategory;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.AuthType;
import com.intellij.remote.PresentableId;
import com.intellij.ssh.ui.unified.SshUiData;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.xmlb.annotations.XCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SshConfigManagerBase implements PersistentStateComponent<SshConfigManagerBase.State> {

    /**
     * Pair of last saved and current config lists; each mutator assigns a new value here before
     * notifying listeners.
     */
    private @NotNull
    SshConfigManager.ConfigsData myData;
    /**
     * A copy-on-write list lets a listener add or remove listeners while notifyListeners is
     * iterating without a ConcurrentModificationException.
     */
    private final List<Listener> myListeners = new CopyOnWriteArrayList<>();
    protected final @Nullable com.intellij.openapi.project.Project myProject;
    /**
     * Filled only by loadState, and putIfAbsent keeps the first id seen for a name: loading
     * "dev"->"a" and later "dev"->"b" keeps "a".
     */
    private final @NotNull
    Map<@NotNull String, @NotNull String> myInitialMappingNameToIdConfig = new ConcurrentHashMap<>();

    private SshConfigManagerBase(@Nullable com.intellij.openapi.project.Project project) {
        myProject = project;
        myData = new SshConfigManager.ConfigsData();
        final Application application = ApplicationManager.getApplication();
        MessageBus bus = application.getMessageBus();
        // With a project the connection ends with that project; without one it is not tied to any
        // disposable.
        MessageBusConnection busConnection = myProject == null ? bus.connect() : bus.connect(myProject);
        busConnection.subscribe(SshConfigManager.SSH_CONFIG_AUTH, new SshConfigManager.SshConfigAuthListener() {
            @Override
            public void sshConfigAuthDataChanged(@NotNull SshConfig sshConfig) {
                // Both lists are refreshed because the same config id can appear in the saved and
                // current lists as separate SshUiData objects.
                reloadAuthForConfig(sshConfig, myData.getLastSavedData());
                reloadAuthForConfig(sshConfig, myData.getCurrentData());
            }

            private static void reloadAuthForConfig(@NotNull SshConfig sshConfig, List<SshUiData> data) {
                SshUiData savedData = SshUiData.findById(data, sshConfig.getId());
                if (savedData != null) {
                    savedData.reloadAuthDataFromPasswordSafe();
                }
            }
        });
    }

    @Override
    public @Nullable State getState() {
        // Returning null when nothing is saved tells the platform there is no state to write.
        if (myData.getLastSavedData().isEmpty()) {
            return null;
        }
        State state = new State();
        for (SshUiData data : myData.getLastSavedData()) {
            // The clone is changed and stored so clearing the project flag does not alter the live
            // config; loadState sets the flag again from myProject.
            SshConfig clone = data.getConfig().clone();
            clone.setProjectLevel(false);
            state.configs.add(clone);
        }
        return state;
    }

    @Override
    public void loadState(@NotNull State state) {
        // Captured before myData is replaced so listeners can compare the old current list with
        // the loaded one.
        List<SshUiData> lastData = myData.getCurrentData();
        List<SshUiData> data = new ArrayList<>();
        for (SshConfig config : state.configs) {
            config.setProjectLevel(myProject != null);
            data.add(new SshUiData(config));
            myInitialMappingNameToIdConfig.putIfAbsent(config.getName(), config.getId());
        }
        // The same list serves as both saved and current, so right after loading there are no
        // pending edits.
        myData = new SshConfigManager.ConfigsData(data, data);
        notifyListeners(new SshConfigManager.ConfigsData(lastData, data));
    }

    public SshConfigManager.ConfigsData getLastSavedAndCurrentData() {
        return myData;
    }

    /**
     * Only the current list changes here; the saved list and the password safe are left untouched,
     * unlike applyData.
     */
    public void setCurrentData(@NotNull List<SshUiData> newData) {
        List<SshUiData> lastCurrentData = myData.getCurrentData();
        myData = myData.createWithCurrentData(newData);
        notifyListeners(new SshConfigManager.ConfigsData(lastCurrentData, newData));
    }

    /**
     * Apply everything from data.
     * Save auth data for all given configs and erase it for removed configs
     * Notify listeners
     */
    public void applyData(@NotNull List<SshUiData> data) {
        // Auth is erased for saved configs whose ids vanish from data before auth for each given
        // config is saved: with saved ids a and b and data holding b and c, a is erased and b and
        // c are saved.
        List<SshUiData> lastCurrentData = myData.getCurrentData();
        for (SshUiData lastSaved : myData.getLastSavedData()) {
            final String lastSavedConfigId = lastSaved.getConfig().getId();
            SshUiData foundInNewData = SshUiData.findById(data, lastSavedConfigId);
            if (foundInNewData == null) {
                lastSaved.getConfig().eraseAuthDataFromPasswordSafe();
            }
        }
        for (SshUiData newCreated : data) {
            newCreated.saveAuthDataToPasswordSafe();
        }
        myData = new SshConfigManager.ConfigsData(data, data);
        notifyListeners(new SshConfigManager.ConfigsData(lastCurrentData, data));
    }

    /**
     * Discards edits by making the saved list current again and rewriting its auth data to the
     * password safe.
     */
    public void applyLastSavedData() {
        List<SshUiData> lastCurrentData = myData.getCurrentData();
        @NotNull List<SshUiData> data = myData.getLastSavedData();
        for (SshUiData sshUiData : data) {
            sshUiData.saveAuthDataToPasswordSafe();
        }
        myData = new SshConfigManager.ConfigsData(data, data);
        notifyListeners(new SshConfigManager.ConfigsData(lastCurrentData, data));
    }

    public void addToSavedAndCurrent(SshUiData data) {
        List<SshUiData> lastCurrentData = myData.getCurrentData();
        myData = myData.createMerged(new SshConfigManager.ConfigsData(data));
        notifyListeners(new SshConfigManager.ConfigsData(lastCurrentData, myData.getCurrentData()));
    }

    public @Nullable SshUiData findExistingData(String host, String port, String username, AuthType authType) {
        // A port that parseSshPort rates negative fails fast. Usernames are compared after nullize
        // with trimming, so null, empty and blank match each other, while host and port are
        // compared as literal strings, so "22" and "022" differ.
        if (StringUtil.isEmpty(host) || StringUtil.isEmpty(port) || SshConfig.parseSshPort(port) < 0) {
            return null;
        }

        for (SshUiData data : myData.getCurrentData()) {
            SshConfig config = data.getConfig();
            if (authType == config.getAuthType()
                && Objects.equals(host, config.getHost())
                && Objects.equals(port, config.getLiteralPort())
                && Objects.equals(StringUtil.nullize(username, true), StringUtil.nullize(config.getUsername(), true))) {
                return data;
            }
        }

        return null;
    }

    /**
     * Returns the first match in the current list, so with duplicate names the earliest entry
     * wins.
     */
    public @Nullable SshUiData findCurrentByDataName(@NotNull String name) {
        for (SshUiData data : myData.getCurrentData()) {
            SshConfig config = data.getConfig();
            if (Objects.equals(name, config.getName())) return data;
        }
        return null;
    }

    public @Nullable SshUiData findCurrentByData(@NotNull PresentableId presentableId) {
        String id = presentableId.getId();
        // A PresentableId without an id matches nothing.
        if (id == null) return null;
        for (SshUiData data : myData.getCurrentData()) {
            SshConfig config = data.getConfig();
            if (Objects.equals(id, config.getId())) return data;
        }
        return null;
    }

    public @Nullable SshUiData findCurrentByDataId(@NotNull String id) {
        for (SshUiData data : myData.getCurrentData()) {
            SshConfig config = data.getConfig();
            if (Objects.equals(id, config.getId())) return data;
        }
        return null;
    }

    public void removeFromSavedAndCurrent(SshUiData data) {
        List<SshUiData> lastCurrentData = myData.getCurrentData();
        // Keeps each entry whose id differs from the removed one, so every entry with that id
        // leaves both lists; the password safe is not touched.
        Condition<SshUiData> condition = other -> !other.getConfig().getId().equals(data.getConfig().getId());
        List<SshUiData> saved = ContainerUtil.findAll(myData.getLastSavedData(), condition);
        List<SshUiData> current = ContainerUtil.findAll(myData.getCurrentData(), condition);
        myData = new SshConfigManager.ConfigsData(saved, current);
        notifyListeners(new SshConfigManager.ConfigsData(lastCurrentData, current));
    }

    public void addChangeListener(Listener listener) {
        myListeners.add(listener);
    }

    public void removeChangeListener(Listener listener) {
        myListeners.remove(listener);
    }

    /**
     * The data passed holds the previous current list in the saved slot and the new current list
     * in the current slot.
     */
    private void notifyListeners(@NotNull SshConfigManager.ConfigsData data) {
        for (Listener listener : myListeners) {
            listener.changed(data);
        }
    }

    /**
     * Returns null for a name that no loaded config carried.
     */
    public String getIdFromInitialName(@NotNull String initialName) {
        return myInitialMappingNameToIdConfig.get(initialName);
    }


    /**
     * Application-level instance with no project, so loadState marks its configs as not
     * project-level.
     */
    @com.intellij.openapi.components.State(name = "SshConfigs", storages =
    @Storage("sshConfigs.xml"), category = SettingsCategory.TOOLS)
    static final class App extends SshConfigManagerBase {
        App() {
            super(null);
        }
    }

    /**
     * Project service persisted under the same state name and file name; its configs are marked
     * project-level on load.
     */
    @Service(Service.Level.PROJECT)
    @com.intellij.openapi.components.State(name = "SshConfigs", storages =
    @Storage("sshConfigs.xml"), category = SettingsCategory.TOOLS)
    static final class Project extends SshConfigManagerBase {

        Project(@NotNull com.intellij.openapi.project.Project project) {
            super(project);
        }

        public com.intellij.openapi.project.Project getProject() {
            return myProject;
        }
    }

    /**
     * Serialized form, holding the configs written under "configs" elements.
     */
    public static class State {
        @XCollection(style = XCollection.Style.v2, propertyElementName = "configs")
        public List<SshConfig> configs = new ArrayList<>();
    }

    /**
     * Receives the old-versus-new current lists after every change made through this manager.
     */
    interface Listener {
        void changed(@NotNull SshConfigManager.ConfigsData data);
    }
}
