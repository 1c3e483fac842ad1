package com.melvinia.beacon.internal.data.remote.chat

import androidx.annotation.Keep
import com.squareup.moshi.Json

/**
 * Body of addMessage: the message's own id, its text and its attachments.
 */
@Keep
internal data class AddMessageRequestBodyApi(
    @Json(name = "id")
    val id: String,
    @Json(name = "body")
    val body: String,
    @Json(name = "attachments")
    val attachments: List<ChatAttachmentApi> = emptyList()
)
