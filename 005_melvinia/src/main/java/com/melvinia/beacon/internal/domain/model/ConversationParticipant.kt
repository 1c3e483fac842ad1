/*
 * JSON model of a conversation participant, mapped by Moshi @Json names.
 */
package com.melvinia.beacon.internal.domain.model

import com.squareup.moshi.Json

/**
 * Only image may be null.
 */
internal data class ConversationParticipant(
    @Json(name = "name") val name: String,
    @Json(name = "initials") val initials: String,
    @Json(name = "image") val image: String?,
)
