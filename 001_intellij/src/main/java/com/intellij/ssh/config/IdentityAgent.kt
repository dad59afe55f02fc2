package com.intellij.ssh.config

/** Where the agent socket is: nowhere, in an environment variable, or at a path. */
data class IdentityAgent(val type: Type, val argument: String) {
  /** From the OpenSSH option value: `none`, `SSH_AUTH_SOCK`, `$VAR` or `${VAR}`, or a path. */
  constructor(openSshValue: String) : this(typeOf(openSshValue), argumentOf(openSshValue))

  enum class Type { NONE, ENVIRONMENT_VARIABLE, PATH }

  private companion object {
    fun typeOf(value: String): Type = when {
      // "None", in any case, also means no agent.
      value.equals("none", ignoreCase = true) -> Type.NONE
      // Bare "SSH_AUTH_SOCK" is read as a variable name; any other bare word is a path.
      value == "SSH_AUTH_SOCK" || value.startsWith("$") -> Type.ENVIRONMENT_VARIABLE
      else -> Type.PATH
    }

    /**
     * "${SSH_AUTH_SOCK}" gives "SSH_AUTH_SOCK"; paths and "none" are kept as written.
     */
    fun argumentOf(value: String): String =
      if (typeOf(value) == Type.ENVIRONMENT_VARIABLE) value.removePrefix("$").removeSurrounding("{", "}") else value
  }
}
