/*
 * Models one chat event exchanged with the API, with helpers that classify its author and type.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.chat.extensions.nowUTCFormattedToApi
import com.squareup.moshi.Json

internal data class ChatEventApi(
    val id: String,
    val type: ChatEventType,
    @field:Json(name = "rawBody")
    val body: String,
    val createdAt: String = nowUTCFormattedToApi(),
    val author: UserApi?,
    val attachments: List<ChatAttachment>? = emptyList(),
    val unfurledMedia: List<UnfurledMedia>? = emptyList()
) {
    /**
     * False when author is null.
     */
    val isAgentEvent
        get() = author?.type == AuthorType.agent

    val isTypingEvent
        get() = type == ChatEventType.isTypingMessage
}
