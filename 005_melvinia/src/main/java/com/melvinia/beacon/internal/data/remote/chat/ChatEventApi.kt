/*
 * Carries one chat event between the chat API's JSON, which Moshi reads and writes under the @Json
 * names, and the local store, which also holds rows made on the device such as the agent typing
 * row. The two computed properties classify an event by its author's type and by its own type.
 */
package com.melvinia.beacon.internal.data.remote.chat

import androidx.annotation.Keep
import com.melvinia.beacon.internal.data.extensions.nowUTCFormattedToApi
import com.squareup.moshi.Json

/**
 * One chat event (message, line item, typing row...). createdAt defaults to the current UTC time.
 */
@Keep
internal data class ChatEventApi(
    @Json(name = "id")
    val id: String,
    @Json(name = "type")
    val type: ChatEventType,
    @Json(name = "body")
    val body: String,
    @Json(name = "createdAt")
    val createdAt: String = nowUTCFormattedToApi(),
    @Json(name = "author")
    val author: UserApi?,
    @Json(name = "attachments")
    val attachments: List<ChatAttachmentApi>? = emptyList(),
    @Json(name = "unfurledMedia")
    val unfurledMedia: List<UnfurledMediaApi>? = emptyList()
) {
    /**
     * False when author is null, and false for customer or system authors.
     */
    val isAgentEvent: Boolean
        get() = author?.type == AuthorType.agent

    /**
     * Picks out the local rows that AgentTypingUseCase stores under its fixed id.
     */
    val isTypingEvent: Boolean
        get() = type == ChatEventType.isTypingMessage
}
