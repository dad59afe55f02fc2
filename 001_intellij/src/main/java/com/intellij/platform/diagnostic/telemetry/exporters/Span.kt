package com.intellij.platform.diagnostic.telemetry.exporters

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/** One timed operation; ids are raw bytes, times are nanoseconds since the epoch. */
@Serializable
@ApiStatus.Internal
internal class Span(
  @JvmField val traceId: ByteArray = ByteArray(0),
  @JvmField val spanId: ByteArray = ByteArray(0),
  @JvmField val parentSpanId: ByteArray? = null,
  @JvmField val name: String = "",
  @JvmField val startTimeUnixNano: Long = 0,
  @JvmField val endTimeUnixNano: Long = 0,
)
