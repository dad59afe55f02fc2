/*
 * Drives the project-level SshConfigManager and the application-level one. It covers registration
 * and reuse of matching configs, lookups, edit and revert, apply, moves between levels, removal,
 * secrets kept in the password safe, and state round trips. The last test covers the field
 * reported by SshCredentialsVerifier. One listener counts change events on both the application
 * and the project message bus. The first test measures how many events a single operation yields
 * instead of assuming a number. tearDown applies an empty list so configs and secrets don't
 * outlive the test, then disposes the bus connections and the project.
 */
package com.intellij.ssh.config.unified

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.remote.AuthType
import com.intellij.remote.PresentableId
import com.intellij.ssh.SshBackendLibrary
import com.intellij.ssh.TestSshServer
import com.intellij.ssh.config.unified.ErrorMessageAndField.Field
import com.intellij.ssh.config.unified.SshCredentialsVerifier.ValidationMode
import com.intellij.ssh.ui.unified.SshUiData
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class SshConfigManagerTest {
  /**
   * Owns the two message bus connections and is disposed in tearDown.
   */
  private val disposable = Disposer.newDisposable()
  private val project = ProjectManager.getInstance().openProject("configs")
  private val manager = SshConfigManager.getInstance(project) as SshConfigManagerImpl
  private val appManager = SshConfigManager.getInstance(null)
  /**
   * Counted on both buses, so one change can add more than one to this count.
   */
  private var events = 0

  init {
    val listener = object : SshConfigManager.Listener {
      override fun sshConfigsChanged() {
        events++
      }
    }
    ApplicationManager.getApplication().messageBus.connect(disposable).subscribe(SshConfigManager.SSH_CONFIGS, listener)
    project.messageBus.connect(disposable).subscribe(SshConfigManager.SSH_CONFIGS, listener)
  }

  @AfterEach
  fun tearDown() {
    manager.applyData(listOf(), null)
    Disposer.dispose(disposable)
    Disposer.dispose(project)
  }

  /**
   * Reads the password and passphrase back from the password safe as a pair.
   */
  private fun stored(config: SshConfig) = config.loadAuthDataFromPasswordSafe().let { it.password to it.passphrase }

  @Test
  fun `manage application and project configurations`() {
    // A change of the application-level store is published by every manager over it, this one included.
    val appStore = ApplicationManager.getApplication().getService(SshConfigManagerBase.App::class.java)
    // Setting the current data to itself changes nothing but still publishes. The count it leaves
    // is the number of events per operation in this setup, which the later expectations scale by.
    appStore.setCurrentData(appStore.lastSavedAndCurrentData.currentData)
    val perOperation = events
    events = 0
    // Arguments are the project-level flag, host, port as text, user, auth type, password,
    // passphrase, two flags, key path and name.
    val app = manager.register(false, "app.test", "22", "alice", AuthType.PASSWORD, "pw", null, true, false, null, "Shared")
    val proj = manager.register(true, "proj.test", "2222", "bob", AuthType.KEY_PAIR, null, "phrase", false, true, "/k1", null)
    assertEquals(perOperation + 1, events)
    // PASSWORD registration stores only the password, and KEY_PAIR only the passphrase.
    assertEquals("pw" to null, stored(app))
    assertEquals(null to "phrase", stored(proj))

    // The same host, port, user and auth type: the existing one, with the new key path, name and secrets.
    val again = manager.register(true, "proj.test", "2222", "bob", AuthType.KEY_PAIR, "pw2", "phrase2", true, true, "/k2", "Shared")
    assertSame(proj, again)
    assertEquals("/k2", proj.keyPath)
    assertEquals("pw2" to "phrase2", stored(proj))

    // app and proj are both named "Shared", and a lookup by name through the project manager
    // returns the project one.
    assertSame(proj, manager.findConfigByName("Shared"), "project first")
    assertSame(app, manager.findConfigById(app.id))
    assertSame(proj, manager.findConfig(PresentableId(proj.id)))
    assertSame(app, appManager.findConfigByName("Shared"))
    assertEquals(listOf(app, proj), manager.configs)

    // Edit and revert.
    val saved = manager.lastSavedAndCurrentData.currentData
    // Edits a clone so that the saved app config, and saved[0], stay unchanged.
    val edited = SshUiData(app.clone().apply { setHost("edited.test") }, SshConfig.AuthData.create("new", null, true, false))
    events = 0
    manager.setCurrentData(listOf(edited, saved[1]), object : SshConfigManager.Listener { override fun sshConfigsChanged() {} })
    assertEquals("edited.test", manager.lastSavedAndCurrentData.currentData[0].host)
    assertEquals(saved, manager.lastSavedAndCurrentData.lastSavedData)
    // Reverts current data to the last saved data. The "new" password was never applied, so the
    // stored password stays "pw".
    manager.disposeCurrentData()
    assertEquals(saved, manager.lastSavedAndCurrentData.currentData)
    assertEquals("pw" to null, stored(app))

    // Apply without the application config: its secrets are erased.
    manager.applyData(listOf(saved[1]), null)
    assertEquals(null to null, stored(app))
    assertEquals(listOf(proj), manager.configs)

    // Moves the project config to the application level, after which the application manager lists
    // it.
    val moved = manager.moveDataConfig(saved[1])
    assertFalse(moved.config.isProjectLevel)
    assertEquals(listOf(proj), appManager.configs)
    // Removal also erases the config's stored secrets.
    manager.removeDataConfig(moved)
    assertEquals(listOf<SshConfig>(), manager.configs)
    assertEquals(null to null, stored(proj))
    assertEquals(5 * perOperation, events, "one event per operation from each manager")
  }

  @Test
  fun `state round trip keeps the list without the project-level flag`() {
    val config = manager.register(true, "state.test", "2200", "carol", AuthType.OPEN_SSH, null, null, false, false, null, "Stored")
    // The persisted entry has no project-level flag, while the live config has one. Loading into a
    // fresh Project store sets the flag again.
    val state = project.getService(SshConfigManagerBase.Project::class.java).state!!
    assertEquals(listOf(config.id), state.configs.map { it.id })
    assertFalse(state.configs[0].isProjectLevel)
    assertTrue(config.isProjectLevel)

    // A separate store instance, so loading state into it doesn't touch the manager under test.
    val loaded = SshConfigManagerBase.Project(project)
    loaded.loadState(state)
    val data = loaded.lastSavedAndCurrentData.currentData.single()
    assertTrue(data.config.isProjectLevel)
    assertEquals("state.test:2200" to "carol", data.host + ":" + data.literalPort to data.userName)
    assertEquals(config.id, loaded.getIdFromInitialName("Stored"))
  }

  @Test
  fun `refused and unmatched registrations`() {
    // The application-level manager refuses a project-level registration.
    assertThrows<IllegalStateException> {
      appManager.register(true, "p.test", "22", "u", AuthType.PASSWORD, null, null, false, false, null, null)
    }
    // An invalid port is never matched, so each registration makes a new configuration.
    val first = manager.register(false, "p.test", "port", "u", AuthType.PASSWORD, null, null, false, false, null, null)
    val second = manager.register(false, "p.test", "port", "u", AuthType.PASSWORD, null, null, false, false, null, null)
    assertNotSame(first, second)
    // An empty name, a null id and a PresentableId holding null all find nothing.
    assertNull(manager.findConfigByName(""))
    assertNull(manager.findConfigById(null))
    assertNull(manager.findConfig(PresentableId(null)))
  }

  @Test
  fun `verifier reports the field to highlight`(@TempDir dir: Path) {
    // Builds UI data with port 22 and then overwrites the literal port text, so invalid port
    // strings reach the verifier. Returns the reported field and message, or null when the data
    // passes.
    fun check(mode: ValidationMode, host: String = "h.test", port: String = "22", user: String = "u",
              authType: AuthType = AuthType.KEY_PAIR, key: Path? = null): Pair<Field?, String>? {
      val data = SshUiData(SshConfig.create(false, host, 22, user, authType, key?.toString()).apply { literalPort = port }, false)
      return SshCredentialsVerifier.validate(mode, data, 10_000, SshBackendLibrary.get())?.let { it.field to it.errorMessage }
    }

    // The key is written and authorized by a server that is closed right away; only the key file
    // is used.
    val valid = TestSshServer().use { it.writeAuthorizedKey(dir.resolve("id_rsa")) }
    val garbage = Files.writeString(dir.resolve("garbage"), "not a key")
    val missing = dir.resolve("missing")

    // A host of only spaces counts as empty.
    assertEquals(Field.HOST to "Host is empty", check(ValidationMode.FULL, host = " "))
    assertEquals(Field.PORT to "Port '70000' is invalid", check(ValidationMode.FULL, port = "70000"))
    // An empty user is reported in FULL mode but accepted in WITHOUT_STRICT_CREDENTIALS mode.
    assertEquals(Field.USERNAME, check(ValidationMode.FULL, user = "", key = valid)?.first)
    assertNull(check(ValidationMode.WITHOUT_STRICT_CREDENTIALS, user = "", key = valid))
    assertEquals(Field.PRIVATE_KEY to "Private key file $missing does not exist", check(ValidationMode.FULL, key = missing))
    assertNull(check(ValidationMode.FULL, key = valid))
    // PASSWORD auth with no key file passes.
    assertNull(check(ValidationMode.FULL, authType = AuthType.PASSWORD))
    // A file that is not a key is rejected only when parsing runs, so WITHOUT_SLOW_KEY_CHECKS lets
    // it through.
    assertEquals(Field.PRIVATE_KEY, check(ValidationMode.FULL, key = garbage)?.first)
    assertNull(check(ValidationMode.WITHOUT_SLOW_KEY_CHECKS, key = garbage), "parsing is the slow check")
  }
}
