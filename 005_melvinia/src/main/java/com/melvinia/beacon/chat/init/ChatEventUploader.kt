package com.melvinia.beacon.chat.init

import com.melvinia.beacon.cache.chat.ChatEventMapper
import com.melvinia.beacon.cache.chat.ChatEventRepository
import com.melvinia.beacon.cache.chat.UserRepository
import com.melvinia.beacon.internal.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.UserDB
import timber.log.Timber

/**
 * Used after a chat is created, to upload the stored events with the chat user as their author
 */
internal class ChatEventUploader(
    private val chatEventRepository: ChatEventRepository,
    private val chatUserRepository: UserRepository,
    private val mapper: ChatEventMapper
) {

    /**
     * Loads the user first so every waiting event below gets this user as author.
     */
    suspend fun syncUserEvents(userId: Long) {
        val user = chatUserRepository.loadUser(userId) ?: return
        uploadUserEvents(user)
    }

    private suspend fun uploadUserEvents(user: UserDB) {
        val events: List<ChatEventDB> = chatEventRepository.loadWaitingEvents()
        for (event in events) {
            // The author is stored before the upload, so a failed upload still leaves the event
            // assigned to this user.
            chatEventRepository.updateAuthor(event.id, user.id)
            // A waiting event is a text message: it carries no attachments.
            val full = ChatEventDao.EventFull(
                event = event,
                author = user
            ).apply { attachments = emptyList() }

            val api = mapper.toChatEventApi(full)
            // An exception here stops the loop, so the events after this one are not uploaded in
            // this call.
            chatEventRepository.uploadEvent(api)
        }
        Timber.d("Uploaded ${events.size} events now that chat has been created")
    }
}
