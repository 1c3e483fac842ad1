package com.melvinia.beacon.internal.data.remote.chat

/**
 * Where a chat event stands on this device: received from or sent to the server, failed, waiting
 * for upload or for the chat to exist, or local only (helpbot lines).
 */
enum class ChatEventStatus {
    RECEIVED,
    SENT,
    FAILED,
    SENDING,
    TO_UPLOAD,
    WAITING_CHAT_CREATION,
    LOCAL_ONLY
}
