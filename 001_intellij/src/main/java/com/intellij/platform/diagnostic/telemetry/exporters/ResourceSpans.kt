/*
 * Groups scope span lists under one optional resource and schema URL for kotlinx serialization;
 * every field has a default, so omitted fields decode as null or empty.
 */
package com.intellij.platform.diagnostic.telemetry.exporters

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoPacked
import org.jetbrains.annotations.ApiStatus

@Serializable
@ApiStatus.Internal
internal class ResourceSpans(
  @JvmField val resource: Resource? = null,
  @ProtoPacked @JvmField val scopeSpans: List<ScopeSpans> = listOf(),
  @JvmField val schemaUrl: String? = null,
)
