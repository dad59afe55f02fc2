/*
 * Suppresses repeat error logs. Each throwable is keyed by the hash of up to ten filtered stack
 * frames, held in a Caffeine cache capped at 1000 entries, so an evicted key can log again.
 */
package com.intellij.ssh

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger

@Service
internal class LogOnceService {
  private val cache: Cache<Int, Unit> = Caffeine.newBuilder()
    .maximumSize(1000)
    .build<Int, Unit>()

  // Logs a throwable only once per distinct head of its stack trace.
  fun error(logger: Logger, throwable: Throwable) {
    val cacheKey = throwable.stackTrace.asSequence()
      .filter(LogOnceServiceErrorHeadClosure)
      .take(10)
      .toList()
      .hashCode()
    // putIfAbsent on the map view returns null only for the first caller with a key, so concurrent
    // duplicates log once.
    if (cache.asMap().putIfAbsent(cacheKey, Unit) == null) {
      logger.error(throwable)
    }
  }

  companion object {
    @JvmStatic
    val instance: LogOnceService
      get() = service<LogOnceService>()
  }
}
