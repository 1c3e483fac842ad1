/*
 * Models the user actions kept on a timeline and turns them into ApiTimelineEvent records for the
 * API. Each subclass fills in its type tag and creation timestamp by default, and three subclasses
 * also default their url to a shared constant. Callers build events, then pass the list to
 * convertTimelineEventListForApi, which copies the fields across for each subclass.
 */
package com.melvinia.beacon.internal.domain.model

import androidx.annotation.Keep
import org.threeten.bp.Instant

@Keep
internal sealed class TimelineEvent {

    @Keep
    data class ArticleViewed(
        val type: String = "article-viewed",
        val timestamp: String = isoTimestamp(),
        val title: String,
        val url: String,
    ) : TimelineEvent()

    /**
     * Takes no required arguments: type, timestamp and url all have defaults, and the url is the
     * companion constant.
     */
    @Keep
    data class BeaconOpened(
        val type: String = "beacon-opened",
        val timestamp: String = isoTimestamp(),
        val url: String = URL,
    ) : TimelineEvent()

    @Keep
    data class ChatStarted(
        val type: String = "chat-started",
        val timestamp: String = isoTimestamp(),
        val url: String = URL,
    ) : TimelineEvent()

    @Keep
    data class Search(
        val type: String = "search",
        val timestamp: String = isoTimestamp(),
        val query: String,
        val url: String = URL,
    ) : TimelineEvent()

    companion object {
        private const val URL = "https://play.google.com/store/apps/details?id=com.melvinia.beacon"
        /**
         * Instant.toString gives ISO-8601 text in UTC. Used as a default argument, it runs at each
         * construction, so an event keeps its creation time.
         */
        fun isoTimestamp(): String = Instant.now().toString()

        /**
         * The output keeps the input order and length. The when covers each sealed subclass, so a
         * new subclass won't compile until it gets a branch here.
         */
        fun convertTimelineEventListForApi(events: List<TimelineEvent>): List<ApiTimelineEvent> {
            return events.map { event ->
                when (event) {
                    is Search -> {
                        ApiTimelineEvent(
                            type = event.type,
                            timestamp = event.timestamp,
                            title = event.type, // Search has no title; the event type is sent instead
                            url = event.url,
                            query = event.query
                        )
                    }
                    is ArticleViewed -> {
                        ApiTimelineEvent(
                            type = event.type,
                            timestamp = event.timestamp,
                            title = event.title,
                            url = event.url
                        )
                    }
                    is BeaconOpened -> {
                        // title and query are left out, so ApiTimelineEvent's own defaults fill
                        // them; ChatStarted below maps the same way.
                        ApiTimelineEvent(
                            type = event.type,
                            timestamp = event.timestamp,
                            url = event.url
                        )
                    }
                    is ChatStarted -> {
                        ApiTimelineEvent(
                            type = event.type,
                            timestamp = event.timestamp,
                            url = event.url
                        )
                    }
                }
            }
        }
    }
}
