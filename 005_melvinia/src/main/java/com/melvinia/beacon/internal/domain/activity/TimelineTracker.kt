/*
 * Keeps one process-wide, insertion-ordered set of timeline events, where an event equal to one
 * already held is not added again, and hands out at most the newest MAX_EVENTS of them.
 */
package com.melvinia.beacon.internal.domain.activity

import com.melvinia.beacon.internal.model.TimelineEvent

internal object TimelineTracker {
    const val MAX_EVENTS = 15

    var events: MutableSet<TimelineEvent> = mutableSetOf()

    fun clear() = events.clear()

    fun record(activity: TimelineEvent) {
        events.add(activity)
    }

    fun lastEvents(): List<TimelineEvent> {
        return if (events.count() > MAX_EVENTS) {
            // The set itself is never trimmed; with 20 events this drops the oldest 5 and returns
            // the last 15.
            events.drop(events.count() - MAX_EVENTS)
        } else {
            events.toList()
        }
    }
}
