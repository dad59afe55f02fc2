package com.intellij.ssh.config

// Loads a cache entry: runs `ssh -G` for the host.
internal class OpenSshConfigViaToolServiceCacheClosure(private val service: OpenSshConfigViaToolService) : (String) -> ToolResult {
  /**
   * A cache miss for the host lands here and returns whatever cacheLoader gives.
   */
  override fun invoke(host: String): ToolResult = service.cacheLoader(host)
}
