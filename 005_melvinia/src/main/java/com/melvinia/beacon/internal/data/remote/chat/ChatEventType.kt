package com.melvinia.beacon.internal.data.remote.chat

/**
 * The type of a chat event, named as the chat API sends it. isTypingMessage is only stored
 * locally, for the "is typing" rows.
 */
enum class ChatEventType {
    message,
    lineItem,
    isTypingMessage,
    attachment,
    unfurledMedia
}
