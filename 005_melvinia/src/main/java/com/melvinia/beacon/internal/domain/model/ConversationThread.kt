/*
 * Moshi maps a single JSON conversation thread onto this class; createdAt stays a raw string and
 * is not parsed into a date here.
 */
package com.melvinia.beacon.internal.domain.model

import com.squareup.moshi.Json

/**
 * createdBy and transcript are nullable, while attachments is a non-null list with no default
 * value.
 */
internal data class ConversationThread(
    @Json(name = "id")
    val id: String,
    @Json(name = "createdAt")
    val createdAt: String,
    @Json(name = "customerViewed")
    val customerViewed: Boolean,
    @Json(name = "body")
    val body: String,
    @Json(name = "createdBy")
    val createdBy: PreviousMessageCreatedBy?,
    @Json(name = "attachments")
    val attachments: List<BeaconAttachment>,
    @Json(name = "type")
    val type: ConversationType,
    @Json(name = "transcript")
    val transcript: Transcript?
)
