package com.intellij.ssh.impl.sshj

import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.userauth.method.AuthPublickey
import net.schmizz.sshj.userauth.password.PasswordFinder
import net.schmizz.sshj.userauth.password.Resource
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Public key authentication with the key file [privateKey]. The file must exist now; [passphrase]
 * is asked only when sshj needs to decrypt the key.
 */
internal class PlatformAuthPublickey(client: SSHClient, val privateKey: Path, passphrase: () -> String?)
  : AuthPublickey(loadKeys(client, privateKey, passphrase)) {

  override fun toString(): String = "publickey $privateKey"
}

private fun loadKeys(client: SSHClient, privateKey: Path, passphrase: () -> String?) =
  if (!Files.isRegularFile(privateKey)) throw FileNotFoundException(privateKey.toString())
  else client.loadKeys(privateKey.toString(), object : PasswordFinder {
    override fun reqPassword(resource: Resource<*>?): CharArray? = passphrase()?.toCharArray()

    override fun shouldRetry(resource: Resource<*>?): Boolean = false
  })
