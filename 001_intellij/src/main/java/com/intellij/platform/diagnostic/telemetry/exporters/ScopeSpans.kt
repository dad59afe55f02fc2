/*
 * Holds the spans under one optional instrumentation scope, nested in ResourceSpans.scopeSpans;
 * omitted fields decode as null or an empty list.
 */
package com.intellij.platform.diagnostic.telemetry.exporters

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoPacked
import org.jetbrains.annotations.ApiStatus

@Serializable
@ApiStatus.Internal
internal class ScopeSpans(
  @JvmField val scope: InstrumentationScope? = null,
  @ProtoPacked @JvmField val spans: List<Span> = listOf(),
  @JvmField val schemaUrl: String? = null,
)
