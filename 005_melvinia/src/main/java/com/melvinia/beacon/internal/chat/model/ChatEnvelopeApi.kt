/*
 * Models one chat session as exchanged with the API, with its participants.
 */
package com.melvinia.beacon.internal.chat.model

internal data class ChatEnvelopeApi(
    val id: String,
    val createdAt: String,
    val updatedAt: String?,
    val endedAt: String?,
    val agent: UserApi?,
    val customer: UserApi,
    val pusher: List<String>
) {
    /**
     * A null or empty endedAt both mean the session is still open.
     */
    val isEnded: Boolean
        get() = !endedAt.isNullOrEmpty()
}
