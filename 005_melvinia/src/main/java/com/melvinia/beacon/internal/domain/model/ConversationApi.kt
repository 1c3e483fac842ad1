/*
 * Moshi-mapped JSON shape of a conversation. Each property binds to the key named in its @Json
 * annotation, and its thread previews, agents and threads nest other models.
 */
package com.melvinia.beacon.internal.domain.model

import com.squareup.moshi.Json

/**
 * firstThread is required, while subject and lastThread may be null.
 */
internal data class ConversationApi(
    @Json(name = "id") val id: String,
    @Json(name = "threadCount") val threadCount: Int,
    @Json(name = "subject") val subject: String?,
    @Json(name = "firstThread") val firstThread: ConversationThreadPreviewApi,
    @Json(name = "lastThread") val lastThread: ConversationThreadPreviewApi?,
    @Json(name = "agents") val agents: List<ConversationParticipant>,
    @Json(name = "threads") val threads: List<ConversationThread>,
    @Json(name = "linkedArticleIds") val linkedArticleIds: Map<String, String>,
)
