package com.intellij.platform.diagnostic.telemetry.exporters

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/** The entity that produced the spans, described by its attributes. */
@Serializable
@ApiStatus.Internal
internal class Resource(
  @JvmField val attributes: Map<String, String> = mapOf(),
  @JvmField val droppedAttributesCount: Int = 0,
)
