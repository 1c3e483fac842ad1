package com.melvinia.beacon.internal.data.remote.chat

import androidx.annotation.Keep
import com.squareup.moshi.Json

/**
 * The chat's event count, keyed by chat id. An absent key yields null, not zero.
 */
@Keep
internal data class ChatCountApi(
    @Json(name = "results")
    val results: Map<String, Long>
)
