package com.intellij.ssh.config

import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.LoadingCache
import com.intellij.execution.process.ProcessIOExecutorService
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.registry.Registry
import com.intellij.ssh.wrapBlockingSshCall
import com.intellij.util.SystemProperties
import java.time.Duration
import java.util.concurrent.CompletionException

@Service
class OpenSshConfigViaToolService private constructor() : Disposable {
  companion object {
    private const val CONFIG_LOAD_TIMEOUT_KEY = "ssh.openssh.config.load.timeout.seconds"

    @JvmStatic
    fun getInstance(): OpenSshConfigViaToolService =
      service<OpenSshConfigViaToolService>()
  }

  private val cache: LoadingCache<String, ToolResult> =
    Caffeine.newBuilder()
      .executor(ProcessIOExecutorService.INSTANCE)
      .expireAfterWrite(Duration.ofSeconds(5))
      .build<String, ToolResult>(OpenSshConfigViaToolServiceCacheClosure(this))

  @Throws(SshConfigParseException::class)
  fun get(host: String): SshConnectionConfig =
    wrapBlockingSshCall(cancellable = false) {
      try {
        cache[host].result
      } catch (err: CompletionException) {
        // The cache loader runs on an executor, so loader failures arrive wrapped in
        // CompletionException; rethrowing the cause lets callers see SshConfigParseException
        // directly.
        throw err.cause ?: err
      }
    }

  override fun dispose() {
    cache.invalidateAll()
  }

  internal fun cacheLoader(host: String): ToolResult {
    val startTime = System.nanoTime()
    val timeout = Duration.ofSeconds(Registry.intValue(CONFIG_LOAD_TIMEOUT_KEY).toLong())

    // A blank custom executable setting, including one of only spaces, becomes null so the default
    // tool is used.
    val executable = SshConnectionConfigService.getInstance().customOpenSshExecutable.trim().run {
      if (isEmpty()) null else this
    }

    return openSshConfigViaToolImpl(host, executable?.let { listOf(it) }, SystemProperties.getUserHome())
      .also { result ->
        val duration = Duration.ofNanos(System.nanoTime() - startTime)
        // The registry timeout is only a reporting threshold here: a slow run is still returned
        // and cached, but logged as an error with the command line and both output streams
        // attached.
        if (duration >= timeout) {
          LOG.error(
            "Getting the configuration via OpenSSH took too long: $duration. Timeout: ${timeout.seconds}s.",
            Attachment("command_line.txt", result.cmdLine),
            Attachment("stdout.txt", result.rawStdout),
            Attachment("stderr.txt", result.rawStderr)
          )
        }
        else {
          LOG.debug { "${result.cmdLine} executed in $duration" }
        }
      }
  }
}
