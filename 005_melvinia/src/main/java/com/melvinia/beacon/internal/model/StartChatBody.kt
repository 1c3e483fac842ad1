/*
 * Immutable pairing of a subject string with a list of ApiTimelineEvent entries.
 */
package com.melvinia.beacon.internal.model

internal data class StartChatBody(
    val subject: String,
    val timeline: List<ApiTimelineEvent>
)
