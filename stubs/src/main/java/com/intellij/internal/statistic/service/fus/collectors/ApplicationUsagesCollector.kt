// Stand-in for the host IDE platform API.
package com.intellij.internal.statistic.service.fus.collectors

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.extensions.ExtensionPointName

/** Reports application state for usage statistics; the host asks each registered collector for its metrics. */
abstract class ApplicationUsagesCollector {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ApplicationUsagesCollector> = ExtensionPointName("com.intellij.statistics.applicationUsagesCollector")
  }

  abstract fun getGroup(): EventLogGroup

  open fun getMetrics(): Set<MetricEvent> = emptySet()

  open suspend fun getMetricsAsync(): Set<MetricEvent> = getMetrics()
}
