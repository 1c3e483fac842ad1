/*
 * Models user activity as a closed set of timeline events, each stamped with its creation time and
 * given a fixed type string. The companion object supplies the shared defaults and maps a list of
 * events into ApiTimelineEvent objects, keeping their order.
 */
package com.melvinia.beacon.internal.ui.model

import org.threeten.bp.Instant

internal sealed class TimelineEvent {

    companion object {
        val URL = "https://play.google.com/store/apps/details?id=com.melvinia.beacon"

        /**
         * Default arguments are evaluated on each construction, so every event gets its own UTC
         * instant as an ISO-8601 string ending in Z.
         */
        fun isoTimestamp(): String {
            return Instant.now().toString()
        }

        fun convertTimelineEventListForApi(events: List<TimelineEvent>): List<ApiTimelineEvent> {
            return events.map {
                // The when covers the sealed subclasses exhaustively, so adding a subclass
                // requires a new branch here.
                when (it) {
                    is Search -> ApiTimelineEvent(it.type, it.timestamp, it.type, it.url, it.query)
                    is ArticleViewed -> ApiTimelineEvent(it.type, it.timestamp, it.title, it.url)
                    is BeaconOpened -> ApiTimelineEvent(it.type, it.timestamp, it.title, it.url)
                    is ChatStarted -> ApiTimelineEvent(it.type, it.timestamp, it.title, it.url)
                }
            }
        }
    }

    data class Search(
        val type: String = "search",
        val timestamp: String = isoTimestamp(),
        val query: String,
        val url: String = URL
    ) : TimelineEvent()

    data class ArticleViewed(
        val type: String = "article-viewed",
        val timestamp: String = isoTimestamp(),
        val title: String,
        val url: String = URL
    ) : TimelineEvent()

    data class BeaconOpened(
        val type: String = "beacon-opened",
        val timestamp: String = isoTimestamp(),
        val title: String,
        val url: String = URL
    ) : TimelineEvent()

    data class ChatStarted(
        val type: String = "chat-started",
        val timestamp: String = isoTimestamp(),
        val title: String,
        val url: String = URL
    ) : TimelineEvent()
}
