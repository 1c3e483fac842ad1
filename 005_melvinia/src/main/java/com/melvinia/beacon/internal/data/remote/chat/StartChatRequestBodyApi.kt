/*
 * Describes the JSON body Moshi writes to start a chat. Subject and timeline must be given. Custom
 * fields default to an empty list, and subscribe and session attributes default to null.
 */
package com.melvinia.beacon.internal.data.remote.chat

import androidx.annotation.Keep
import com.melvinia.beacon.internal.domain.model.ApiTimelineEvent
import com.melvinia.beacon.internal.domain.model.CustomField
import com.squareup.moshi.Json

/**
 * A null subscribe or sessionAttributes is left out of the output when Moshi is not set to
 * serialize nulls.
 */
@Keep
internal data class StartChatRequestBodyApi(
    @Json(name = "subject")
    val subject: String,
    @Json(name = "timeline")
    val timeline: List<ApiTimelineEvent>,
    @Json(name = "customFields")
    val customFields: List<CustomField> = listOf(),
    @Json(name = "subscribe")
    val subscribe: String? = null,
    @Json(name = "sessionAttributes")
    val sessionAttributes: Map<String, String>? = null
)
