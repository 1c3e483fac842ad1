/*
 * JSON body for a conversation that pairs its text with custom field values, attachment ids,
 * timeline activity and session attributes, all bound by @Json key names.
 */
package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.squareup.moshi.Json

/**
 * Every property is non-null, so empty data is carried as an empty list or map rather than null.
 */
internal data class ConversationBody(
    @Json(name = "name") val name: String,
    @Json(name = "subject")
    val subject: String,
    @Json(name = "text")
    val text: String,
    @Json(name = "fields")
    val fields: List<CustomFieldValue>,
    @Json(name = "attachmentIds")
    val attachmentIds: List<String>,
    @Json(name = "activity")
    val activity: List<ApiTimelineEvent>,
    @Json(name = "sessionAttributes")
    val sessionAttributes: Map<String, String>,
)
