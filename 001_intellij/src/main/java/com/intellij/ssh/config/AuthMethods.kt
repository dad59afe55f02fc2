package com.intellij.ssh.config

import java.nio.file.Path

/** An authentication method as OpenSSH names it in PreferredAuthentications. */
sealed class AuthMethod(val openSshLabel: String) {
  data object Password : AuthMethod("password")

  data object KeyboardInteractive : AuthMethod("keyboard-interactive")

  data object GssApi : AuthMethod("gssapi-with-mic")

  /** Key files to try, and whether keys from the agent are offered: all, only those of [privateKeys], or none. */
  data class PublicKey(val privateKeys: List<Path>, val agent: Agent = Agent.ALL) : AuthMethod("publickey") {
    /**
     * For callers holding an array; the list keeps data class equality by content.
     */
    constructor(privateKeys: Array<Path>, agent: Agent = Agent.ALL) : this(privateKeys.toList(), agent)

    /**
     * NO offers no agent keys at all.
     */
    enum class Agent { ALL, ONLY_MENTIONED, NO }
  }

  /**
   * A list holding just this method.
   */
  fun toAuthMethods(): AuthMethods = AuthMethods.create(listOf(this))

  /**
   * "Password + KeyboardInteractive" tries password first.
   */
  operator fun plus(other: AuthMethod): AuthMethods = toAuthMethods() + other
}

/**
 * Auth methods in the order they are tried, each kind at most once: a method added again stays at its first place,
 * and an added public key method puts its key files after those of the existing one, whose agent setting is kept.
 */
class AuthMethods private constructor(private val methods: List<AuthMethod>) : List<AuthMethod> by methods {
  operator fun plus(other: AuthMethod): AuthMethods = create(methods + other)

  operator fun plus(other: List<AuthMethod>): AuthMethods = create(methods + other)

  /**
   * Only another AuthMethods with the same methods in order is equal; a plain List is not.
   */
  override fun equals(other: Any?): Boolean = other is AuthMethods && methods == other.methods

  override fun hashCode(): Int = methods.hashCode()

  override fun toString(): String = methods.toString()

  companion object {
    val empty: AuthMethods = AuthMethods(emptyList())

    fun create(methods: List<AuthMethod>): AuthMethods {
      val result = ArrayList<AuthMethod>()
      for (method in methods) {
        // Kinds are matched by class, so two PublicKey methods with different keys still count as
        // one kind.
        val index = result.indexOfFirst { it::class == method::class }
        when {
          // The first method of a kind fixes its place; later duplicates of other kinds are
          // dropped.
          index < 0 -> result += method
          method is AuthMethod.PublicKey -> {
            val existing = result[index] as AuthMethod.PublicKey
            // Keys [a, b] followed by [b, c] give [a, b, c]; the agent setting of the first method
            // stays.
            result[index] = existing.copy(privateKeys = (existing.privateKeys + method.privateKeys).distinct())
          }
        }
      }
      return AuthMethods(result)
    }

    /** Public keys (from the agent and the files added later), then password, then keyboard-interactive. */
    fun createDefault(): AuthMethods =
      create(listOf(AuthMethod.PublicKey(emptyList()), AuthMethod.Password, AuthMethod.KeyboardInteractive))
  }
}

/**
 * Null when no public key method is present.
 */
fun findPublicKey(authMethods: List<AuthMethod>): AuthMethod.PublicKey? = findPublicKeyWithIndex(authMethods)?.second

/** The first public key method and its index. */
fun findPublicKeyWithIndex(authMethods: List<AuthMethod>): Pair<Int, AuthMethod.PublicKey>? =
  authMethods.withIndex().firstOrNull { it.value is AuthMethod.PublicKey }?.let { it.index to it.value as AuthMethod.PublicKey }
