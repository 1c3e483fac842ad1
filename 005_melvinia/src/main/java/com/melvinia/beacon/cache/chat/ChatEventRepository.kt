/*
 * Keeps chat events in a local database in step with a remote chat service. Incoming events go
 * through storeEvent, which saves the author, upserts the mapped event and, for non-typing events,
 * its attachments and unfurled media. Outgoing events are stored first and uploaded only when
 * their status is pending. A plain message is sent as text and marked SENT. An event with
 * attachments uploads its first attachment and is replaced by the event the server returns. Any
 * upload error marks the event FAILED and is rethrown.
 */
package com.melvinia.beacon.cache.chat

import androidx.lifecycle.LiveData
import com.melvinia.beacon.internal.data.extensions.getDistinct
import com.melvinia.beacon.internal.data.local.db.AttachmentDao
import com.melvinia.beacon.internal.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.UnfurledMediaDao
import com.melvinia.beacon.internal.data.remote.chat.ApiException
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatRemoteSource
import com.melvinia.beacon.internal.data.remote.chat.UnfurledMediaApi
import timber.log.Timber

internal class ChatEventRepository(
    private val chatApiClient: ChatRemoteSource,
    private val chatDatastore: ChatLocalStore,
    private val eventDao: ChatEventDao,
    private val attachmentDao: AttachmentDao,
    private val unfurledMediaDao: UnfurledMediaDao,
    private val userRepository: UserRepository,
    private val mapper: ChatEventMapper
) {

    // Statuses for which a stored event still has to be uploaded
    private fun isPending(status: ChatEventStatus): Boolean =
        when (status) {
            // SENDING counts as pending, so sendEvent uploads an event passed in with that status
            // as well.
            ChatEventStatus.TO_UPLOAD, ChatEventStatus.SENDING, ChatEventStatus.FAILED -> true
            else -> false
        }

    fun observeEventsWithAuthor(): LiveData<List<ChatEventDao.EventFull>> =
        eventDao.observeChatEventsWithAuthor().getDistinct()

    suspend fun hasEventWithId(id: String): Boolean =
        eventDao.countWithId(id) > 0

    suspend fun receiveEventById(id: String) {
        val event = chatApiClient.fetchEvent(id)
        storeEvent(event, ChatEventStatus.RECEIVED)
    }

    suspend fun sendEvent(
        event: ChatEventApi,
        status: ChatEventStatus
    ) {
        // Storing before uploading puts the row in place before uploadEvent calls updateStatus on
        // the same id, and leaves a FAILED row behind if the upload throws.
        storeEvent(event, status)
        if (isPending(status)) {
            uploadEvent(event)
        }
    }

    suspend fun storeEvent(event: ChatEventApi, status: ChatEventStatus) {
        event.author?.let { userRepository.saveUser(it) }

        val mappedEvent = mapper.toChatEventDB(event, status)
        eventDao.upsert(mappedEvent)

        // A typing event stops after its event row: no attachment or media rows are written and
        // the last-modified time is not touched.
        if (event.isTypingEvent) return // attachments & unfurledMedia not applied to typing events.
        saveAttachments(event)
        saveUnfurledMedia(event)
    }

    private suspend fun saveAttachments(event: ChatEventApi) {
        // A null or empty list inserts nothing, so touchLastModified runs only when at least one
        // attachment exists.
        event.attachments
            ?.takeIf { it.isNotEmpty() }
            ?.let { attachments -> insertAttachments(attachments, event.id) }
    }

    private suspend fun insertAttachments(
        attachments: List<ChatAttachmentApi>,
        eventId: String
    ) {
        attachments.map { mapper.toAttachmentDB(eventId, it) }
            .forEach { attachmentDao.insertAttachment(it) }

        // The time is bumped once after all inserts. For example, three attachments give three
        // inserts and one update.
        touchLastModified(eventId)
    }

    private suspend fun saveUnfurledMedia(event: ChatEventApi) {
        event.unfurledMedia
            ?.takeIf { it.isNotEmpty() }
            ?.let { media ->
                Timber.d("saving unfurledMedia contains ${media.size}")

                return upsertUnfurledMedia(media, event.id)
            }
    }

    private suspend fun upsertUnfurledMedia(
        media: List<UnfurledMediaApi>,
        eventId: String
    ) {
        media.map { mapper.toUnfurledMediaDB(eventId, it) }
            .forEach { unfurledMediaDao.upsert(it) }

        touchLastModified(eventId)
    }

    suspend fun touchLastModified(eventId: String) {
        eventDao.updateLastModified(eventId)
    }

    suspend fun retryEvent(eventId: String)  {
        // An id with no stored event returns without uploading.
        val eventDB = eventDao.getEventWithAuthor(eventId) ?: return
        val event = mapper.toChatEventApi(eventDB)

        uploadEvent(event)
    }

    suspend fun uploadEvent(event: ChatEventApi) {
        try {
            val attachments = event.attachments
            // Only the first attachment is uploaded. For a message with two attachments, the
            // second is not sent by this call.
            if (attachments.isNullOrEmpty()) {
                chatApiClient.addMessage(
                    chatDatastore.draftMessage,
                    event.id,
                    event.body
                )

                eventDao.updateStatus(event.id, ChatEventStatus.SENT)
            } else {
                uploadAttachment(event.id, attachments.first())
            }
        } catch (e: Throwable) {
            // FAILED is written before rethrowing, so the row can be picked up by retryEvent while
            // the caller still receives the error.
            eventDao.updateStatus(event.id, ChatEventStatus.FAILED)

            throw e
        }
    }

    private suspend fun uploadAttachment(
        eventId: String,
        attachment: ChatAttachmentApi
    ) {
        val event = chatApiClient.addAttachment(
            chatDatastore.draftMessage,
            attachment
        )

        // The locally stored attachment and event are deleted, and the event returned by the
        // server is stored as SENT in their place.
        attachmentDao.delete(attachment.id)
        eventDao.deleteEvent(eventId)

        storeEvent(event, ChatEventStatus.SENT)

        // The server's first attachment gets the local URI of the uploaded one, which links the
        // stored row back to the file on the device.
        event.attachments?.first()?.let {
            attachmentDao.updateLocalUri(it.id, attachment.localUri)
        }
    }

    suspend fun loadWaitingEvents(): List<ChatEventDB> {
        return eventDao.loadChatEventsByStatus(ChatEventStatus.WAITING_CHAT_CREATION)
    }

    suspend fun updateAuthor(eventId: String, authorId: Long) =
        eventDao.updateAuthor(eventId, authorId)

    suspend fun deleteAllEvents() {
        eventDao.deleteAllRows()
    }

    @Throws(ApiException::class)
    suspend fun fetchRemoteEvents(): List<ChatEventApi> =
        chatApiClient.getEvents()

    suspend fun countPendingMessages(): Int =
        eventDao.countSendOrReceivedMessagesNotFromHelpbot()

    /**
     * Rewrites the row stored under clientId with the mapped id, body, time, type and status. Only
     * attachments are saved afterwards; the author and unfurled media are not.
     */
    suspend fun saveLocalEvent(
        event: ChatEventApi,
        status: ChatEventStatus,
        clientId: String
    ) {
        val mappedEvent = mapper.toChatEventDB(event, status)
        eventDao.updateIsTypingEvent(
            newId = mappedEvent.id,
            body = mappedEvent.body,
            createdAt = mappedEvent.createdAt,
            type = mappedEvent.type,
            status = mappedEvent.status,
            oldId = clientId
        )

        saveAttachments(event)
    }

    suspend fun deleteEvent(eventId: String) {
        eventDao.deleteEvent(eventId)
    }

    suspend fun refreshCurrentUser() {
        // The fetched user is not used here; the call only triggers the request.
        chatApiClient.getUser()
    }

    /**
     * The chat's first message, which waits for the chat to be created; null when none is
     * stored. With several, only the first one the DAO returns is used.
     */
    suspend fun loadSubjectEvent(): ChatEventDB? =
        eventDao.loadChatEventsByStatus(ChatEventStatus.WAITING_CHAT_CREATION)
            .firstOrNull()
}
