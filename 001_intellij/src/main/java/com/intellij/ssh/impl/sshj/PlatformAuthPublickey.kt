package com.intellij.ssh.impl.sshj

import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.userauth.method.AuthPublickey
import net.schmizz.sshj.userauth.password.PasswordFinder
import net.schmizz.sshj.userauth.password.Resource
import java.nio.file.Path

/**
 * Public key authentication with the key file [privateKey] (a missing file throws FileNotFoundException);
 * [passphrase] is asked only when sshj needs to decrypt the key.
 */
internal class PlatformAuthPublickey(client: SSHClient, val privateKey: Path, passphrase: () -> String?)
  : AuthPublickey(client.loadKeys(privateKey.toString(), object : PasswordFinder {
    /**
     * A null passphrase gives sshj no password, and shouldRetry false allows a single attempt.
     */
    override fun reqPassword(resource: Resource<*>?): CharArray? = passphrase()?.toCharArray()

    override fun shouldRetry(resource: Resource<*>?): Boolean = false
  })) {

  override fun toString(): String = "publickey $privateKey"
}
