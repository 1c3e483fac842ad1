/*
 * Moshi serializes this reply's text and attachment id list under the keys named in @Json.
 */
package com.melvinia.beacon.internal.domain.model

import com.squareup.moshi.Json

data class ConversationReplyBody(
    @Json(name = "text")
    val text: String,
    @Json(name = "attachmentIds")
    val attachmentIds: List<String>
)
