/*
 * Keeps distinct TimelineEvents in insertion order and hands back at most the fifteen most
 * recently added.
 */
package com.melvinia.beacon.activity.cache

import com.melvinia.beacon.internal.domain.model.TimelineEvent

internal object TimelineEventCache {
  private const val MAX_CACHE_SIZE = 15
  private val events = linkedSetOf<TimelineEvent>()

  internal fun clear() {
    events.clear()
  }

  internal fun add(activity: TimelineEvent) {
    events.add(activity)
  }

  internal fun getRecentEvents() = with(events) {
    val cacheSize = size

    if (cacheSize > MAX_CACHE_SIZE) {
      // With 20 cached events, drops the oldest 5 and returns the newest 15.
      drop(cacheSize - MAX_CACHE_SIZE)
    } else {
      toList()
    }
  }
}
