/*
 * Converts chat data between database rows (the DB types), network models (the Api types) and UI
 * items. The DB/Api methods are one-step copies that swap nulls for defaults, such as "" for text
 * and 1L for size. toEventItems is the UI path: for one stored event with its author, attachments
 * and unfurled media, it decides whether a text item appears, then appends attachment items and
 * preview items, using the neighbouring events for grouping flags. The class holds no fields, so
 * results depend only on the arguments and UserIdMapper.
 */
package com.melvinia.beacon.chat.mapper

import com.melvinia.beacon.core.data.chat.mapper.user.UserIdMapper
import com.melvinia.beacon.internal.data.extensions.formatToApi
import com.melvinia.beacon.internal.data.extensions.parseToOffsetDateTime
import com.melvinia.beacon.internal.data.local.db.AttachmentDB
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.UnfurledMediaDB
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.ThumbnailUrl
import com.melvinia.beacon.internal.data.remote.chat.UnfurledMediaApi
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.internal.presentation.extensions.isImage
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEventUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatAgent
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventItem
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatLinkItem

internal class ChatEventMapper {

    /**
     * With includeAuthorId true, an author whose id UserIdMapper cannot derive gives null rather
     * than a UserApi without id; with false, a UserApi with a null id is returned instead.
     */
    fun toUserApi(user: UserDB, includeAuthorId: Boolean): UserApi? {
        val authorId = UserIdMapper.toUserId(
            user)
        if (includeAuthorId && authorId == null) return null
        return UserApi(
            id = authorId,
            type = user.type,
            displayName = user.displayName,
            initials = user.initials,
            photo = user.photo)
    }

    /**
     * A null body becomes "", createdAt is formatted back to the API string, and an author without
     * a derivable id becomes a null author because toUserApi is called with true.
     */
    fun toChatEventApi(eventFull: ChatEventDao.EventFull): ChatEventApi {
        val event = eventFull.event
        return ChatEventApi(
            id = event.id,
            type = event.type,
            body = event.body ?: "",
            createdAt = event.createdAt.formatToApi(),
            author = toUserApi(
                user = eventFull.author,
                true),
            attachments = eventFull.attachments.map { toAttachmentApi(it) })
    }

    /**
     * Status comes from the caller, not from api. The author is reduced to its derived id only, so
     * a null author gives a null authorId; the author's details are stored separately through
     * toUserDb.
     */
    fun toChatEventDb(api: ChatEventApi, status: ChatEventStatus) =
        ChatEventDB(
            id = api.id,
            body = api.body,
            createdAt = parseToOffsetDateTime(
                api.createdAt),
            type = api.type,
            authorId = api.author?.let { UserIdMapper.toUserId(
                it) },
            status = status)

    /**
     * Missing name, url, mime or thumbnail become "" and a missing size becomes 1L, so a row with
     * no thumbnail still yields ThumbnailUrl(large = "") rather than no ThumbnailUrl.
     */
    fun toAttachmentApi(db: AttachmentDB) =
        ChatAttachmentApi(
            id = db.id,
            name = db.name ?: "",
            url = db.url ?: "",
            size = db.size ?: 1L,
            mime = db.mime ?: "",
            thumbnailUrl = ThumbnailUrl(
                large = db.thumbnailUrl ?: ""),
            localUri = db.localUri,
            attachmentStatus = db.status)

    /**
     * Only thumbnailUrl.large is kept, and the caller's eventId links the row to its event; a ""
     * thumbnail made by toAttachmentApi comes back as "", not null.
     */
    fun toAttachmentDb(eventId: String, api: ChatAttachmentApi) =
        AttachmentDB(
            id = api.id,
            eventId = eventId,
            name = api.name,
            url = api.url,
            size = api.size,
            mime = api.mime,
            thumbnailUrl = api.thumbnailUrl?.large,
            localUri = api.localUri,
            status = api.attachmentStatus)


    /**
     * Field-by-field copy; eventId ties the preview to its event so it can be read back with that
     * event.
     */
    fun toUnfurledMediaDb(eventId: String, unfurledMediaApi: UnfurledMediaApi): UnfurledMediaDB {
        return UnfurledMediaDB(
            eventId = eventId,
            url = unfurledMediaApi.url,
            type = unfurledMediaApi.type,
            title = unfurledMediaApi.title,
            description = unfurledMediaApi.description,
            thumbnailUrl = unfurledMediaApi.thumbnailUrl,
            mime = unfurledMediaApi.mime,
            html = unfurledMediaApi.html)
    }

    /**
     * The id is derived through UserIdMapper from the whole author, not copied from author.id.
     */
    fun toUserDb(author: UserApi) =
        UserDB(
            id = UserIdMapper.toUserId(
                author),
            type = author.type,
            displayName = author.displayName,
            initials = author.initials,
            photo = author.photo)


    /**
     * lastAgentSeenAt is taken from createdAt and lastUserSeenAt from updatedAt when present,
     * while endedAt always starts as null.
     */
    fun toChatEnvelopeDb(api: ChatEnvelopeApi): ChatEnvelopeDB {
        return ChatEnvelopeDB(
            id = api.id,
            userId = UserIdMapper.toUserId(
                api.customer),
            agentId = api.agent?.id,
            lastAgentSeenAt = parseToOffsetDateTime(api.createdAt),
            lastUserSeenAt = api.updatedAt?.let {
                parseToOffsetDateTime(it)
            },
            endedAt = null,
            pusherToken = api.pusher[0],
            pusherChid = api.pusher[1])
    }

    /**
     * Same field copy as toAuthorUiFromDb, but from the network model.
     */
    fun toAuthorUi(user: UserApi) =
        ChatAgent(
            id = user.id,
            type = user.type,
            displayName = user.displayName,
            initials = user.initials,
            photo = user.photo)


    fun toAuthorUiFromDb(user: UserDB) =
        ChatAgent(
            id = user.id,
            type = user.type,
            displayName = user.displayName,
            initials = user.initials,
            photo = user.photo)

    /**
     * Uses the same null defaults as toAttachmentApi except thumbnailUrl, which stays nullable;
     * isUntitledImage is always false here, unlike items built by toImageItem.
     */
    fun toAttachmentItem(
        eventId: String,
        status: ChatEventStatus,
        authorUi: ChatAgent,
        db: AttachmentDB,
        displayMetadata: Boolean,
        displayBubble: Boolean) =
        AttachmentEventUi(
            id = db.id,
            eventId = eventId,
            status = status,
            authorUi = authorUi,
            name = db.name ?: "",
            url = db.url ?: "",
            size = db.size ?: 1L,
            mime = db.mime ?: "",
            thumbnailUrl = db.thumbnailUrl,
            displayMetadata = displayMetadata,
            displayBubble = displayBubble,
            localUri = db.localUri,
            attachStatus = db.status,
            isUntitledImage = false)

    /**
     * Chooses the item kind: an image mime (isImage() true) with description null or "" becomes an
     * AttachmentEventUi via toImageItem; the same mime with description "A cat", or any other
     * mime, becomes a ChatLinkItem.
     */
    fun toUnfurledItem(
        eventId: String,
        status: ChatEventStatus,
        authorUi: ChatAgent,
        db: UnfurledMediaDB
    ): ChatEventUi {
        // A null mime is turned into "" so the image check simply fails for it.
        val mime = db.mime ?: ""

        return if (isUntitledImage(mime, db.description)) {
            toImageItem(eventId, mime, status, authorUi, db)
        } else {
            toLinkItem(mime, status, authorUi, db)
        }
    }

    /**
     * Returns the items for one event in display order: an optional text item, then attachments in
     * stored order, then previews. previous and next are the neighbouring events and are null at
     * the ends. Example: status SENT, empty body, two attachments, previous from another author:
     * no text item, first attachment with displayMetadata false, second with true.
     */
    fun toEventItems(
        previous: ChatEventDao.EventFull?,
        next: ChatEventDao.EventFull?,
        eventFull: ChatEventDao.EventFull
    ): List<ChatEventUi> {
        val response = mutableListOf<ChatEventUi>()


        val event: ChatEventDB = eventFull.event
        val author: UserDB = eventFull.author

        // Compares author rows with UserDB equality; a null neighbour makes the flag false.
        val previousIsFromSameAuthor = previous?.author == author
        val nextIsFromSameAuthor = next?.author == author
        // True only when a previous event exists and its type is lineItem.
        val previousIsLineItem = previous?.event?.type == ChatEventType.lineItem
        val authorUi = toAuthorUiFromDb(author)

        val hasBody = hasBody(event)
        val attachments = attachmentItems(
            eventFull = eventFull,
            status = event.status,
            authorUi = authorUi,
            hasBody = hasBody,
            previousIsFromSameAuthor = previousIsFromSameAuthor,
            nextIsFromSameAuthor = nextIsFromSameAuthor)

        val unfurledMedia = unfurledItems(eventFull, event.status, authorUi)

        val hasContent = hasBody

        // A typing event gets a text item even with no body; its body is then "".
        if (hasContent || event.type == ChatEventType.isTypingMessage) {
            response += ChatEventItem(
                id = event.id,
                type = event.type,
                status = event.status,
                body = event.body ?: "",
                createdAt = event.createdAt.formatToApi(),
                authorUi = authorUi,
                previousIsFromSameAuthor = previousIsFromSameAuthor,
                nextIsFromSameAuthor = nextIsFromSameAuthor,
                previousIsLineItem = previousIsLineItem,
                isUpdatingATypingEvent = event.isUpdatingATypingEvent)
        }

        // Attachments and previews follow the text item, so the text of an event shows before its
        // media.
        response += attachments
        response += unfurledMedia
        return response
    }

    /**
     * Null and "" both count as no body.
     */
    private fun hasBody(db: ChatEventDB) = !db.body.isNullOrEmpty()

    /**
     * Null and empty descriptions both count as untitled.
     */
    private fun isUntitledImage(mime: String, description: String?): Boolean {
        return mime.isImage() && (description == null || description.isEmpty())
    }

    private fun toLinkItem(
        mime: String,
        status: ChatEventStatus,
        authorUi: ChatAgent,
        db: UnfurledMediaDB
    ): ChatLinkItem {
        // Every optional field defaults to "", and the id comes from db.id().
        return ChatLinkItem(
            id = db.id(),
            status = status,
            authorUi = authorUi,
            url = db.url,
            type = db.type ?: "",
            title = db.title ?: "",
            description = db.description ?: "",
            thumbnailUrl = db.thumbnailUrl ?: "",
            mime = mime,
            html = db.html ?: "")
    }

    private fun toImageItem(
        eventId: String,
        mime: String,
        status: ChatEventStatus,
        authorUi: ChatAgent,
        db: UnfurledMediaDB
    ): AttachmentEventUi {
        // name comes from the title, size is fixed at 1L and localUri is null; displayBubble and
        // attachStatus are left to the constructor defaults.
        return AttachmentEventUi(
            id = db.id(),
            eventId = eventId,
            status = status,
            authorUi = authorUi,
            name = db.title ?: "",
            url = db.url,
            size = 1L,
            mime = mime,
            thumbnailUrl = db.thumbnailUrl,
            displayMetadata = true,
            localUri = null,
            isUntitledImage = true)
    }

    // Media with a description, or an image without one, can be shown
    private fun isPreviewable(db: UnfurledMediaDB): Boolean {
        // A null mime drops the preview entirely, even when it has a description.
        val mime = db.mime ?: return false
        // A non-empty description gives true. A null or empty description falls back to the mime
        // check.
        return if (db.description.isNullOrEmpty()) mime.isImage() else true
    }

    /**
     * Only these three statuses let attachments through; any other status drops every attachment
     * of the event, while the text item and previews are unaffected.
     */
    private fun isDisplayableStatus(status: ChatEventStatus): Boolean {
        return status == ChatEventStatus.RECEIVED
            || status == ChatEventStatus.SENT
            || status == ChatEventStatus.FAILED
    }

    private fun attachmentItems(
        eventFull: ChatEventDao.EventFull,
        status: ChatEventStatus,
        authorUi: ChatAgent,
        hasBody: Boolean,
        previousIsFromSameAuthor: Boolean,
        nextIsFromSameAuthor: Boolean
    ): List<AttachmentEventUi> {
        val response = mutableListOf<AttachmentEventUi>()
        eventFull.attachments
            .forEachIndexed { position, db ->
                if (!isDisplayableStatus(status)) return@forEachIndexed
                // Only the first attachment of a new author's event without body hides its metadata
                val hideMetadata =
                    !previousIsFromSameAuthor && !hasBody && position == 0
                // displayBubble is true only when the next event has the same author.
                response += toAttachmentItem(
                    eventId = eventFull.event.id,
                    status = status,
                    authorUi = authorUi,
                    db = db,
                    displayMetadata = !hideMetadata,
                    displayBubble = nextIsFromSameAuthor)
            }
        return response
    }

    private fun unfurledItems(
        eventFull: ChatEventDao.EventFull,
        status: ChatEventStatus,
        authorUi: ChatAgent
    ): List<ChatEventUi> {
        // Because isPreviewable keeps images without a description, the image branch of
        // toUnfurledItem sees images here whose description is null or empty.
        return eventFull.unfurledMedia
            .filter { isPreviewable(it) }
            .map { toUnfurledItem(eventFull.event.id, status, authorUi, it) }
    }
}
