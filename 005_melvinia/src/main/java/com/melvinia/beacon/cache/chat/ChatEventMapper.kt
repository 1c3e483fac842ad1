/*
 * Converts chat data between network models, stored database rows and UI list items. Incoming
 * events, users, attachments, envelopes and link previews become stored rows, with user ids taken
 * from UserIdResolver, and stored rows can be turned back into network models. toEventItems is the
 * UI entry point: it takes one stored event with its neighbours and expands it into an optional
 * text line followed by attachment and link-preview items. The neighbours' authors decide how
 * those items are visually grouped. The class holds no state, so its methods can be called in any
 * order.
 */
package com.melvinia.beacon.cache.chat

import com.melvinia.beacon.chatstore.author.UserIdResolver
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
import com.melvinia.beacon.internal.presentation.ui.chat.model.AuthorUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatLineItemUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatUnfurledMediaUi

internal class ChatEventMapper {

    /**
     * Builds the stored row with the status supplied by the caller, not one read from the event.
     * authorId stays null when the event has no author; otherwise UserIdResolver picks it.
     */
    fun toChatEventDB(
        event: ChatEventApi,
        status: ChatEventStatus
    ): ChatEventDB {
        return ChatEventDB(
            id = event.id,
            body = event.body,
            status = status,
            createdAt = event.createdAt.parseToOffsetDateTime(),
            authorId = event.author?.let { UserIdResolver.idOf(it) },
            type = event.type
        )
    }

    /**
     * Rebuilds the network shape from a stored event joined with its author and attachments. A
     * null body becomes "", and the author goes through toUserApi with throwIfIdIsNull set, so the
     * author comes out null when no id resolves.
     */
    fun toChatEventApi(eventFull: ChatEventDao.EventFull): ChatEventApi =
        eventFull.event.let { db ->
            ChatEventApi(
                id = db.id,
                createdAt = db.createdAt.formatToApi(),
                type = db.type,
                body = db.body ?: "",
                author = toUserApi(eventFull.author, throwIfIdIsNull = true),
                attachments = eventFull.attachments.map { toChatAttachmentApi(it) }
            )
        }

    /**
     * When throwIfIdIsNull is true and UserIdResolver finds no id, this returns null instead of a
     * user. With the flag false, it produces a UserApi whose id is null.
     */
    fun toUserApi(user: UserDB, throwIfIdIsNull: Boolean): UserApi? {
        val finalId = UserIdResolver.idOrNull(user)

        if (throwIfIdIsNull && finalId == null) {
            return null
        }

        return UserApi(
            id = finalId,
            type = user.type,
            displayName = user.displayName,
            initials = user.initials,
            photo = user.photo
        )
    }

    /**
     * The id comes from UserIdResolver.idOf, and every other field is copied across unchanged.
     */
    fun toUserDB(author: UserApi): UserDB {
        return UserDB(
            id = UserIdResolver.idOf(author),
            type = author.type,
            displayName = author.displayName,
            initials = author.initials,
            photo = author.photo
        )
    }

    fun toAuthorUi(user: UserApi): AuthorUi =
        AuthorUi(
            id = user.id,
            type = user.type,
            displayName = user.displayName,
            rawInitials = user.initials,
            photo = user.photo
        )

    /**
     * Same mapping as the UserApi overload, but fed from the stored user; toEventItems uses this
     * overload.
     */
    fun toAuthorUi(user: UserDB) =
        AuthorUi(
            id = user.id,
            type = user.type,
            displayName = user.displayName,
            rawInitials = user.initials,
            photo = user.photo
        )

    /**
     * Nulls in the stored row become defaults: "" for name, url, mime and the thumbnail, and 1 for
     * size, so a row with a null size is sent with size 1. The stored thumbnail goes into the med
     * slot of ThumbnailUrl.
     */
    fun toChatAttachmentApi(attachmentDB: AttachmentDB): ChatAttachmentApi =
        with(attachmentDB) {
            ChatAttachmentApi(
                id = id,
                name = name ?: "",
                url = url ?: "",
                size = size ?: 1L,
                mime = mime ?: "",
                thumbnailUrl = ThumbnailUrl(
                    med = thumbnailUrl ?: ""
                ),
                localUri = localUri,
                attachmentStatus = status
            )
        }

    /**
     * Links the attachment to its event through eventId and keeps only the large thumbnail URL; a
     * null thumbnailUrl is stored as null.
     */
    fun toAttachmentDB(eventId: String, attachmentApi: ChatAttachmentApi): AttachmentDB =
        with(attachmentApi) {
            AttachmentDB(
                id = id,
                chatEventId = eventId,
                name = name,
                url = url,
                size = size,
                mime = mime,
                thumbnailUrl = thumbnailUrl?.large,
                localUri = localUri,
                status = attachmentStatus
            )
        }

    /**
     * Needs pusher to hold at least two entries: index 0 becomes the presence channel and index 1
     * the private one, and a shorter list throws an index-out-of-bounds exception. endedAt is
     * always stored as null here, and agentId is null when there is no agent.
     */
    fun toChatEnvelopeDB(chatEnvelopeApi: ChatEnvelopeApi): ChatEnvelopeDB =
        with(chatEnvelopeApi) {
            ChatEnvelopeDB(
                id = id,
                customerId = UserIdResolver.idOf(this.customer),
                agentId = agent?.id,
                createdAt = createdAt.parseToOffsetDateTime(),
                updatedAt = updatedAt?.parseToOffsetDateTime(),
                endedAt = null,
                pusherPresence = pusher[0],
                pusherPrivate = pusher[1]
            )
        }

    /**
     * Builds the UI item for one real attachment, marked isFromUnfurling = false. The
     * isLastMessageFromAgent argument fills attachmentIsNextMessageFromSameAuthor, and nulls take
     * the same defaults as in toChatAttachmentApi (size 1, empty strings).
     */
    fun toAttachmentItem(
        eventId: String,
        status: ChatEventStatus,
        authorUi: AuthorUi,
        attachmentDB: AttachmentDB,
        isGroupedWithPrevious: Boolean,
        isLastMessageFromAgent: Boolean
    ): ChatMediaUi =
        ChatMediaUi(
            attachmentId = attachmentDB.id,
            eventId = eventId,
            mediaStatus = status,
            attachmentAuthorUi = authorUi,
            name = attachmentDB.name ?: "",
            url = attachmentDB.url ?: "",
            size = attachmentDB.size ?: 1L,
            mime = attachmentDB.mime ?: "",
            thumbnailUrl = attachmentDB.thumbnailUrl,
            localUri = attachmentDB.localUri,
            attachmentIsPreviousMessageFromSameAuthor = isGroupedWithPrevious,
            attachmentIsNextMessageFromSameAuthor = isLastMessageFromAgent,
            attachmentStatus = attachmentDB.status,
            isFromUnfurling = false
        )

    fun toUnfurledMediaItem(
        eventId: String,
        status: ChatEventStatus,
        authorUi: AuthorUi,
        unfurledMediaDB: UnfurledMediaDB
    ): ChatEventUi {
        val mediaMime = unfurledMediaDB.mime ?: ""

        // An image MIME with no description is shown as a media item, and anything else becomes a
        // link-preview card. For example, image/jpeg with a null description yields ChatMediaUi,
        // while image/jpeg with a description yields ChatUnfurledMediaUi.
        return when {
            isImageWithoutThumbnail(mediaMime, unfurledMediaDB.description) -> toImageLinkItem(
                eventId,
                mediaMime,
                status,
                authorUi,
                unfurledMediaDB
            )
            else -> {
                toLinkItem(mediaMime, status, authorUi, unfurledMediaDB)
            }
        }
    }

    /**
     * True only for an image MIME whose description is null or empty.
     */
    private fun isImageWithoutThumbnail(mime: String, description: String?) =
        mime.isImage() && (description == null || description.isEmpty())

    /**
     * Copies the network preview field by field into a row tied to eventId.
     */
    fun toUnfurledMediaDB(eventId: String, unfurledMediaApi: UnfurledMediaApi): UnfurledMediaDB =
        with(unfurledMediaApi) {
            UnfurledMediaDB(
                eventId = eventId,
                url = url,
                type = type,
                title = title,
                description = description,
                thumbnailUrl = thumbnailUrl,
                mime = mime,
                html = html
            )
        }

    /**
     * A null MIME is never previewable. A non-empty description counts; with a null or empty one,
     * only images count. For example, image/png with a null or "" description passes, and
     * text/html with "" is dropped.
     */
    private fun UnfurledMediaDB.isPreviewable(): Boolean =
        mime?.run {
            if (description.isNullOrEmpty()) isImage() else true
        } ?: false

    /**
     * Presents an unfurled image like an attachment. The name comes from the title, size is fixed
     * at 1 and localUri is null. The item is always grouped with the previous message and marked
     * isFromUnfurling, and its id comes from id().
     */
    private fun toImageLinkItem(
        eventId: String,
        mime: String,
        status: ChatEventStatus,
        author: AuthorUi,
        unfurledMediaDB: UnfurledMediaDB
    ): ChatMediaUi =
        with(unfurledMediaDB) {
            ChatMediaUi(
                attachmentId = id(),
                eventId = eventId,
                mediaStatus = status,
                attachmentAuthorUi = author,
                name = title ?: "",
                url = url,
                size = 1L,
                mime = mime,
                thumbnailUrl = thumbnailUrl,
                attachmentIsPreviousMessageFromSameAuthor = true,
                localUri = null,
                isFromUnfurling = true
            )
        }

    /**
     * Turns every null optional field into "", so the card holds no nulls; the MIME passed in was
     * already defaulted by toUnfurledMediaItem.
     */
    private fun toLinkItem(
        mime: String,
        status: ChatEventStatus,
        author: AuthorUi,
        unfurledMediaDB: UnfurledMediaDB
    ): ChatUnfurledMediaUi =
        with(unfurledMediaDB) {
            ChatUnfurledMediaUi(
                unfurledMediaId = id(),
                unfurledMediaStatus = status,
                unfurledMediaAuthorUi = author,
                url = url,
                unfurlMediaType = type ?: "",
                title = title ?: "",
                description = description ?: "",
                thumbnailUrl = thumbnailUrl ?: "",
                mime = mime,
                html = html ?: ""
            )
        }

    private fun ChatEventDB.hasBody() = !body.isNullOrEmpty()

    private fun ChatEventDao.EventFull.toAttachmentItems(
        status: ChatEventStatus,
        author: AuthorUi,
        hasBody: Boolean,
        isLastMsgFromCustomer: Boolean,
        isLastMsgFromAgent: Boolean
    ): List<ChatMediaUi> {
        val items = mutableListOf<ChatMediaUi>()
        // Attachments of an event whose status is not visible are skipped, so the list can be
        // empty even when attachment rows exist. Example: an event with no body, a previous event
        // from another author and three attachments gives index 0 isGroupedWithPrevious false and
        // indices 1 and 2 true.
        attachments.forEachIndexed { index, item ->
            if (status.isVisible()) {
                // Only the first attachment of an event without body that doesn't follow the same author stands alone
                val isFirstItem = !isLastMsgFromCustomer && !hasBody && index == 0

                items.add(
                    toAttachmentItem(
                        eventId = event.id,
                        status = status,
                        authorUi = author,
                        attachmentDB = item,
                        isGroupedWithPrevious = !isFirstItem,
                        isLastMessageFromAgent = isLastMsgFromAgent
                    )
                )
            }
        }
        return items
    }

    /**
     * Only RECEIVED, SENT and FAILED show attachments; any other status hides them.
     */
    private fun ChatEventStatus.isVisible(): Boolean {
        return this == ChatEventStatus.RECEIVED ||
            this == ChatEventStatus.SENT ||
            this == ChatEventStatus.FAILED
    }

    /**
     * Drops previews that isPreviewable rejects before mapping. Unlike attachments, previews are
     * not filtered by status.
     */
    private fun ChatEventDao.EventFull.toUnfurledMediaItems(
        status: ChatEventStatus,
        author: AuthorUi
    ): List<ChatEventUi> =
        unfurledMedia
            .filter { it.isPreviewable() }
            .map {
                toUnfurledMediaItem(
                    eventId = event.id,
                    status = status,
                    authorUi = author,
                    unfurledMediaDB = it
                )
            }

    /**
     * Expands one stored event into list items in a fixed order: the text line, then attachments,
     * then link previews. The neighbouring events decide grouping, and a null neighbour counts as
     * a different author.
     */
    fun toEventItems(
        previousEvent: ChatEventDao.EventFull?,
        nextEvent: ChatEventDao.EventFull?,
        eventFull: ChatEventDao.EventFull
    ): List<ChatEventUi> {
        return mutableListOf<ChatEventUi>().apply {
            val current = eventFull.event
            val author = eventFull.author
            // Authors are compared with ==, so equals on the author rows decides grouping. A
            // previous event by the same author sets isLastMsgFromCustomer and a next one sets
            // isLastMsgFromAgent, whatever the author's type.
            val isLastMsgFromCustomer = previousEvent?.author == author
            val isLastMsgFromAgent = nextEvent?.author == author
            val authorUi = toAuthorUi(author)
            // True when the previous event is a line item; a null previous event gives false.
            val isFirstItem =
                previousEvent?.event?.type == ChatEventType.lineItem
            val isItemWithMsgBody = current.hasBody()

            val attachmentItems = eventFull.toAttachmentItems(
                status = current.status,
                author = authorUi,
                hasBody = isItemWithMsgBody,
                isLastMsgFromCustomer = isLastMsgFromCustomer,
                isLastMsgFromAgent = isLastMsgFromAgent
            )
            val unfurledMediaItems = eventFull.toUnfurledMediaItems(
                status = current.status,
                author = authorUi
            )

            // A text line appears only for a non-empty body or a typing event, so an event with
            // only attachments or previews adds no line item. Status does not gate this line,
            // unlike attachments.
            if (isItemWithMsgBody || current.type == ChatEventType.isTypingMessage) {
                add(
                    ChatLineItemUi(
                        eventId = current.id,
                        eventType = current.type,
                        eventStatus = current.status,
                        body = current.body ?: "",
                        createdAt = current.createdAt.formatToApi(),
                        eventIsPreviousMessageFromSameAuthor = isLastMsgFromCustomer,
                        eventIsNextMessageFromSameAuthor = isLastMsgFromAgent,
                        isPreviousMessageLineItem = isFirstItem,
                        eventAuthor = authorUi,
                        eventIsUpdatingATypingMessage = current.isUpdatingATypingEvent
                    )
                )
            }
            // Appending attachments and then previews after the text line fixes the order the list
            // shows.
            addAll(attachmentItems)
            addAll(unfurledMediaItems)
        }
    }

    companion object
}
