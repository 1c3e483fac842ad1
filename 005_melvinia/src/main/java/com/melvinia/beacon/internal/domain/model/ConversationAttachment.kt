/*
 * JSON model of a conversation attachment, mapped through Moshi @Json names.
 */
package com.melvinia.beacon.internal.domain.model

import com.squareup.moshi.Json

/**
 * Only mimeTypeAt may be null.
 */
internal data class ConversationAttachment(
  @Json(name = "id") val id: Int,
  @Json(name = "mimeTypeAt") val mimeTypeAt: String?,
  @Json(name = "filename") val filename: String,
)
