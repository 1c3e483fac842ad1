package com.melvinia.beacon.internal.data.remote.chat

/**
 * The author of a chat event, named as the chat API sends it.
 */
enum class AuthorType {
    agent,
    customer,
    system,
    unknown
}
