/*
 * Separates chat from message conversations; Moshi maps them to the JSON strings "chat" and
 * "message".
 */
package com.melvinia.beacon.internal.domain.model

import com.squareup.moshi.Json

enum class BeaconConversationType {
    @Json(name = "chat")
    CHAT,

    @Json(name = "message")
    MESSAGE
}
