/*
 * Holds one transcript entry (body, attachments, creation time and author), mapped from JSON by
 * Moshi's @Json key names.
 */
package com.melvinia.beacon.internal.domain.model

import com.squareup.moshi.Json

internal data class TranscriptEvent(
    @Json(name = "body") val body: String,
    @Json(name = "attachments") val attachments: List<BeaconAttachment>,
    @Json(name = "createdAt") val createdAt: String,
    @Json(name = "author") val author: TranscriptAuthor
)
