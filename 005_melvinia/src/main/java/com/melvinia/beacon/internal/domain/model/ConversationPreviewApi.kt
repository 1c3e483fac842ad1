/*
 * Moshi maps a JSON conversation preview onto this class, each property bound to the key named in
 * its @Json annotation.
 */
package com.melvinia.beacon.internal.domain.model

import com.squareup.moshi.Json

/**
 * Only subject, firstThread and lastThread are nullable; the two thread previews also default to
 * null when constructed without them.
 */
internal data class ConversationPreviewApi(
    @Json(name = "id")
    val id: String,
    @Json(name = "threadCount")
    val threadCount: Int,
    @Json(name = "subject")
    val subject: String?,
    @Json(name = "firstThread")
    val firstThread: ConversationThreadPreviewApi? = null,
    @Json(name = "lastThread")
    val lastThread: ConversationThreadPreviewApi? = null,
    @Json(name = "agents")
    val agents: List<ConversationParticipant>
)
