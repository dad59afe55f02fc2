// Stand-in for the host IDE platform API.
package com.intellij.internal.statistic.beans

/** One reported state value: an event id with its data fields. */
data class MetricEvent(val eventId: String, val data: Map<String, Any>)
