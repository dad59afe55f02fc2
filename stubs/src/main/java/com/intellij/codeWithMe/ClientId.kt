// Stand-in for the host IDE platform API.
package com.intellij.codeWithMe

/** The client a request comes from; the stand-in host has only the local one. */
class ClientId {
  companion object {
    val currentOrNull: ClientId? = null
  }
}
