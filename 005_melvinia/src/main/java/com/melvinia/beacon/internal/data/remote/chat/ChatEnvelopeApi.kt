package com.melvinia.beacon.internal.data.remote.chat

import androidx.annotation.Keep
import com.squareup.moshi.Json

/**
 * A chat as the chat API returns it. pusher holds the realtime channels: the presence channel
 * first, then the private one.
 */
@Keep
internal data class ChatEnvelopeApi(
    @Json(name = "id")
    val id: String,
    @Json(name = "createdAt")
    val createdAt: String,
    @Json(name = "updatedAt")
    val updatedAt: String?,
    @Json(name = "endedAt")
    val endedAt: String?,
    @Json(name = "agent")
    val agent: UserApi?,
    @Json(name = "customer")
    val customer: UserApi,
    @Json(name = "pusher")
    val pusher: List<String>
) {
    /**
     * An empty endedAt counts as not ended, the same as null.
     */
    val isEnded: Boolean
        get() = !endedAt.isNullOrEmpty()
}
