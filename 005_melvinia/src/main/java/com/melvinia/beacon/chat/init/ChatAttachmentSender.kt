/*
 * Turns a picked document into a chat message event carrying one attachment and stores it for
 * upload. sendAttachment runs three steps in order: it builds the attachment record from the
 * document's metadata, wraps it in a message event authored by the current customer, then hands
 * the event to the event repository with TO_UPLOAD status. Failures from that repository call go
 * to the error handler instead of propagating to the caller.
 */
package com.melvinia.beacon.chat.init

import android.net.Uri
import beacon.document.file.compat.DocumentFileCompat
import com.melvinia.beacon.cache.chat.ChatEventRepository
import com.melvinia.beacon.cache.chat.ChatRepository
import com.melvinia.beacon.cache.chat.Keyed
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.ThumbnailUrl

internal class ChatAttachmentSender(
    private val chatIdGenerator: Keyed,
    private val chatEventRepository: ChatEventRepository,
    private val chatRepository: ChatRepository,
    private val chatErrorHandler: ChatErrorHandler
) {

    suspend fun sendAttachment(uri: Uri, document: DocumentFileCompat) {
        val attachmentApi = createAttachmentApi(uri, document)
        val chatEventApi = buildChatEvent(attachmentApi)
        saveEvent(chatEventApi)
    }

    /**
     * The remote url starts empty and the thumbnail takes its defaults, so the local uri is what
     * ties the attachment to its file; a null document name becomes an empty string.
     */
    private fun createAttachmentApi(uri: Uri, document: DocumentFileCompat): ChatAttachmentApi {
        return ChatAttachmentApi(
            id = chatIdGenerator.getKey(),
            name = document.name.orEmpty(),
            url = "",
            size = document.size,
            mime = document.type,
            thumbnailUrl = ThumbnailUrl(),
            localUri = uri
        )
    }

    /**
     * Calls getKey a second time, so the event's id and the attachment's id come from separate
     * calls; the body stays empty and the attachment list holds the content.
     */
    internal suspend fun buildChatEvent(attachment: ChatAttachmentApi): ChatEventApi {
        return ChatEventApi(
            id = chatIdGenerator.getKey(),
            type = ChatEventType.message,
            body = "",
            author = chatRepository.getCustomerApi(),
            attachments = listOf(attachment)
        )
    }

    internal suspend fun saveEvent(event: ChatEventApi) {
        kotlin.runCatching {
            chatEventRepository.sendEvent(event, ChatEventStatus.TO_UPLOAD)
        }.onFailure {
            chatErrorHandler.handleError(it)
        }
    }
}
