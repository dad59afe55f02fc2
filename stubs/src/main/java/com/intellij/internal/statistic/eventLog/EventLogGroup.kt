// Stand-in for the host IDE platform API.
package com.intellij.internal.statistic.eventLog

/** A named, versioned group of usage events. */
data class EventLogGroup(val id: String, val version: Int)
