package com.intellij.ssh.ui.unified

import com.intellij.openapi.application.ApplicationManager
import com.intellij.remote.AuthType
import com.intellij.remote.MutableRemoteCredentials
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager

/**
 * An [SshConfig] together with its password and passphrase, as credentials the editors change.
 * The secrets stay in memory; they reach the password safe on [saveAuthDataToPasswordSafe] when
 * their save flag is set.
 */
class SshUiData(val config: SshConfig, authData: SshConfig.AuthData) : MutableRemoteCredentials {
  private var myPassword: String? = authData.password
  private var myPassphrase: String? = authData.passphrase
  private var myStorePassword: Boolean = authData.isSavePassword
  private var myStorePassphrase: Boolean = authData.isSavePassphrase

  /** With [loadAuthData], the secrets come from the password safe. */
  @JvmOverloads
  constructor(config: SshConfig, loadAuthData: Boolean = true) :
    this(config, if (loadAuthData) config.loadAuthDataFromPasswordSafe() else SshConfig.AuthData.create(null, null, false, false))

  private val authData: SshConfig.AuthData
    get() = SshConfig.AuthData.create(myPassword, myPassphrase, myStorePassword, myStorePassphrase)

  fun saveAuthDataToPasswordSafe() {
    config.saveAuthDataToPasswordSafe(authData)
  }

  /** Takes the secrets stored in the password safe; secrets kept only in memory stay. */
  fun reloadAuthDataFromPasswordSafe() {
    val stored = config.loadAuthDataFromPasswordSafe()
    // A secret found in the safe must have been saved, so its save flag is set; a missing one
    // leaves the in-memory value and flag alone.
    stored.password?.let { myPassword = it; myStorePassword = true }
    stored.passphrase?.let { myPassphrase = it; myStorePassphrase = true }
  }

  /**
   * Merges the secrets of a new registration of the same configuration: its password when it has
   * one, its passphrase when its key path is the one kept. Then saves them and tells the other
   * holders of this configuration.
   */
  fun mergeAndSaveAuthData(newData: SshConfig.AuthData, retainedExistingKeyPath: Boolean, retainedRegisteredKeyPath: Boolean) {
    if (newData.password != null) {
      myPassword = newData.password
      myStorePassword = newData.isSavePassword
    }
    // With the registered path kept, a new passphrase always wins; with no new passphrase, the old
    // one is kept only if the existing path was also retained. Otherwise it is cleared, because it
    // belonged to another key.
    if (retainedRegisteredKeyPath && (newData.passphrase != null || !retainedExistingKeyPath)) {
      myPassphrase = newData.passphrase
      myStorePassphrase = newData.isSavePassphrase
    }
    // Saved before publishing, so listeners reading the safe see the merged data.
    saveAuthDataToPasswordSafe()
    ApplicationManager.getApplication().messageBus.syncPublisher(SshConfigManager.SSH_CONFIG_AUTH).sshConfigAuthDataChanged(config)
  }

  override fun getHost(): String = config.host
  override fun setHost(host: String?) { config.setHost(host) }
  override fun getPort(): Int = config.port
  override fun setPort(port: Int) { config.port = port }
  override fun getLiteralPort(): String? = config.literalPort
  override fun setLiteralPort(port: String?) { config.literalPort = port }
  override fun getUserName(): String? = config.username
  override fun setUserName(userName: String?) { config.setUsername(userName) }
  override fun getPassword(): String? = myPassword
  override fun setPassword(password: String?) { myPassword = password }
  override fun getPassphrase(): String? = myPassphrase
  override fun setPassphrase(passphrase: String?) { myPassphrase = passphrase }
  override fun getAuthType(): AuthType = config.authType
  override fun setAuthType(authType: AuthType) { config.authType = authType }
  /**
   * A null key path reads as "", matching the trimmed empty field in the editor.
   */
  override fun getPrivateKeyFile(): String = config.keyPath ?: ""
  override fun setPrivateKeyFile(privateKeyFile: String?) { config.keyPath = privateKeyFile }
  override fun isStorePassword(): Boolean = myStorePassword
  override fun setStorePassword(storePassword: Boolean) { myStorePassword = storePassword }
  override fun isStorePassphrase(): Boolean = myStorePassphrase
  override fun setStorePassphrase(storePassphrase: Boolean) { myStorePassphrase = storePassphrase }
  override fun isOpenSshConfigUsageForced(): Boolean = config.isOpenSshConfigUsageForced
  override fun setOpenSshConfigUsageForced(forced: Boolean) { config.isOpenSshConfigUsageForced = forced }

  override fun toString(): String = config.presentableFullName

  companion object {
    @JvmStatic
    fun findById(data: List<SshUiData>, id: String?): SshUiData? = data.firstOrNull { it.config.id == id }
  }
}
