/*
 * Stores a customer's text message as a chat event for upload. Blank text is logged and dropped.
 * Otherwise the text is trimmed, given a fresh key and the current customer as author, and saved
 * through the event repository. The requested status may be remapped before saving. Repository
 * errors go to the error handler instead of propagating.
 */
package com.melvinia.beacon.chat.init

import com.melvinia.beacon.cache.chat.ChatEventRepository
import com.melvinia.beacon.cache.chat.ChatLocalStore
import com.melvinia.beacon.cache.chat.ChatRepository
import com.melvinia.beacon.cache.chat.Keyed
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

import timber.log.Timber

internal class ChatMessageSender(
    private val chatIdGenerator: Keyed,
    private val chatDatastore: ChatLocalStore,
    private val chatEventRepository: ChatEventRepository,
    private val chatRepository: ChatRepository,
    private val chatErrorHandler: ChatErrorHandler
) {
    suspend fun sendMessage(
        text: String,
        status: ChatEventStatus = ChatEventStatus.TO_UPLOAD
    ) {
        // Blank covers empty and whitespace-only text, so such input never takes a key or reaches
        // the repository.
        if (text.isBlank()) {
            Timber.w("Message is empty. Chat event not sent!")
            return
        }

        val id = chatIdGenerator.getKey()

        //  A message to upload while no draft message is stored
        //  waits for the chat to be created (WAITING_CHAT_CREATION).
        val uploadStatus = if (status.isUploadPending()) {
            ChatEventStatus.WAITING_CHAT_CREATION
        } else {
            status
        }

        val event = ChatEventApi(
            id = id,
            type = ChatEventType.message,
            body = text.trim(),
            author = chatRepository.getCustomerApi()
        )

        kotlin.runCatching {
            chatEventRepository.sendEvent(event, uploadStatus)
        }.onFailure {
            chatErrorHandler.handleError(it)
        }
    }

    /**
     * Example: TO_UPLOAD with no stored draft gives true. Any stored draft, or any other status,
     * gives false, and the caller then keeps the status unchanged.
     */
    private fun ChatEventStatus.isUploadPending(): Boolean {
        val notDraft = chatDatastore.draftMessage.isEmpty()
        return this == ChatEventStatus.TO_UPLOAD && notDraft
    }
}
