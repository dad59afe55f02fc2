package com.intellij.platform.diagnostic.telemetry.exporters

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/** The library that recorded a group of spans. */
@Serializable
@ApiStatus.Internal
internal class InstrumentationScope(
  @JvmField val name: String = "",
  @JvmField val version: String? = null,
)
