/*
 * Converts chat records between their API, local database and UI forms. The main path is the
 * three-argument mapToUi: it takes one stored event together with its author, attachments and
 * unfurled media, and turns it into a flat list of UI items. It reads the neighbouring events to
 * set the author-grouping and line-item flags. mapToDb turns API responses into database rows, and
 * mapToApi rebuilds API objects from stored rows. The class holds no state, so its methods can be
 * called in any order and from any place.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.chat.data.local.db.AttachmentDb
import com.melvinia.beacon.internal.chat.data.local.db.ChatEnvelopeDb
import com.melvinia.beacon.internal.chat.data.local.db.ChatEventDb
import com.melvinia.beacon.internal.chat.data.local.db.ChatEventRelations
import com.melvinia.beacon.internal.chat.data.local.db.UnfurledMediaDb
import com.melvinia.beacon.internal.chat.data.local.db.UserDb
import com.melvinia.beacon.internal.chat.extensions.formatToApi
import com.melvinia.beacon.internal.chat.extensions.parseToOffsetDateTime
import com.melvinia.beacon.internal.chat.model.ChatEventStatus.failed
import com.melvinia.beacon.internal.chat.model.ChatEventStatus.received
import com.melvinia.beacon.internal.chat.model.ChatEventStatus.sent
import com.melvinia.beacon.internal.chat.model.ChatEventType.isTypingMessage
import com.melvinia.beacon.internal.chat.model.ChatEventType.lineItem
import com.melvinia.beacon.internal.ui.extensions.isImage

internal class Mapper {

    /**
     * Unfurled media renders as plain media only when isImage accepts its mime and its description
     * is null or empty. An image mime with a null description takes the ChatMediaUi path; the same
     * mime with a description of "x" does not.
     */
    private fun shouldRenderAsImage(mime: String, description: String?): Boolean {
        return mime.isImage() && description.isNullOrEmpty()
    }

    /**
     * An unfurled record has no size and no grouping data, so size is fixed at 1 and the
     * previous-same-author flag is fixed at true. localUri is left null.
     */
    private fun mapToChatMediaUi(eventId: String, mime: String, status: ChatEventStatus, author: AuthorUi, unfurledMediaDb: UnfurledMediaDb): ChatMediaUi {
        return ChatMediaUi(
            attachmentId = unfurledMediaDb.id,
            eventId = eventId,
            attachmentStatus = status,
            attachmentAuthorUi = author,
            name = unfurledMediaDb.title.orEmpty(),
            url = unfurledMediaDb.url,
            size = 1,
            mime = mime,
            thumbnail_url = unfurledMediaDb.thumbnailUrl,
            attachmentIsPreviousMessageFromSameAuthor = true,
            localUri = null
        )
    }

    private fun mapToUnfurledMediaUi(mime: String, status: ChatEventStatus, author: AuthorUi, unfurledMediaDb: UnfurledMediaDb): ChatUnfurledMediaUi {
        return ChatUnfurledMediaUi(
            unfurledMediaId = unfurledMediaDb.id,
            unfurledMediaStatus = status,
            unfurledMediaAuthorUi = author,
            url = unfurledMediaDb.url.orEmpty(),
            unfurlMediaType = unfurledMediaDb.type.orEmpty(),
            title = unfurledMediaDb.title.orEmpty(),
            description = unfurledMediaDb.description.orEmpty(),
            thumbnailUrl = unfurledMediaDb.thumbnailUrl.orEmpty(),
            mime = mime,
            html = unfurledMediaDb.html.orEmpty()
        )
    }

    /**
     * Only a non-empty body counts as a text message; an event that holds only attachments
     * produces no text item of its own.
     */
    private fun ChatEventDb.shouldAddChatEvent() = !body.isNullOrEmpty()

    private fun ChatEventRelations.ChatEvent.createAttachments(
        status: ChatEventStatus,
        author: AuthorUi,
        hasExternalMessage: Boolean,
        sameAuthorAsPrevious: Boolean,
        sameAuthorAsNext: Boolean
    ): List<ChatMediaUi> {
        val attachments = mutableListOf<ChatMediaUi>()
        // The index is kept only so the first attachment can be told apart from the rest in the
        // footer decision below.
        for ((index, attachment) in this.attachments.withIndex()) {
            // The status is checked for each attachment, so an event in any status other than
            // received, sent or failed contributes no attachments at all.
            if (status.shouldIncludeAttachment()) {

                // Worked case: the event has no body, the previous event is by another author, and
                // the index is 0, so isLastAttachment is true and rendersAttachmentFooter is
                // false. Any later index, a non-empty body, or the same previous author gives
                // true.
                val isLastAttachment = !hasExternalMessage && !sameAuthorAsPrevious && index == 0

                // sameAuthorAsNext goes in as isSameAuthorAsPreviousEvent, and mapToUi stores that
                // value as attachmentIsNextMessageFromSameAuthor.
                val chatMediaUi = mapToUi(
                    eventId = chatEvent.id,
                    status = status,
                    authorUi = author,
                    attachmentDB = attachment,
                    rendersAttachmentFooter = !isLastAttachment,
                    isSameAuthorAsPreviousEvent = sameAuthorAsNext
                )
                attachments.add(chatMediaUi)
            }
        }
        return attachments
    }

    private fun ChatEventStatus.shouldIncludeAttachment() = this == received || this == sent || this == failed

    private fun ChatEventRelations.ChatEvent.createUnfurledMedia(
        status: ChatEventStatus,
        author: AuthorUi
    ): List<ChatItemUi> = if (this.unfurledMedia.isNotEmpty()) {
        unfurledMedia
            .filter { it.isValidUnfurledMedia() }
            .map {
                mapToUi(
                    eventId = chatEvent.id,
                    status = status,
                    authorUi = author,
                    unfurledMediaDB = it
                )
            }
    } else {
        listOf()
    }

    // Needs a mime; with a description it must be non-empty, without one the media must be an image.
    private fun UnfurledMediaDb.isValidUnfurledMedia(): Boolean {
        // Media with no mime is rejected whatever its other fields hold.
        val mime = mime ?: return false

        // Traces: description "" gives false, description "x" gives true, and description null
        // gives true only for an image mime.
        return description
            ?.let { it.isNotEmpty() }
            ?: run {
                mime.isImage()
            }
    }

    fun mapToApi(user: UserDb): UserApi {
        return UserApi(
            id = user.id,
            type = user.type,
            displayName = user.displayName,
            initials = user.initials,
            photo = user.photo
        )
    }

    /**
     * A null body is sent as an empty string. The author and each attachment are converted through
     * the sibling mapToApi overloads.
     */
    fun mapToApi(eventFull: ChatEventRelations.ChatEvent): ChatEventApi {
        val event = eventFull.chatEvent
        return ChatEventApi(
            id = event.id,
            type = event.type,
            body = event.body ?: "",
            createdAt = event.createdAt.formatToApi(),
            author = mapToApi(eventFull.author),
            attachments = eventFull.attachments.map { mapToApi(it) }
        )
    }

    /**
     * The status defaults to received, so events fetched from the API are stored as received
     * unless the caller passes another status. authorId stays null when the API event has no
     * author.
     */
    fun mapToDb(event: ChatEventApi, status: ChatEventStatus = received): ChatEventDb {
        return ChatEventDb(
            id = event.id,
            body = event.body,
            createdAt = event.createdAt.parseToOffsetDateTime(),
            status = status,
            type = event.type,
            authorId = event.author?.id
        )
    }

    /**
     * Null name, url and mime become empty strings, a missing size becomes 1, and the stored
     * thumbnail URL is wrapped as the large variant.
     */
    fun mapToApi(attachmentDB: AttachmentDb): ChatAttachment {
        return ChatAttachment(
            id = attachmentDB.id,
            name = attachmentDB.name.orEmpty(),
            url = attachmentDB.url.orEmpty(),
            size = attachmentDB.size ?: 1L,
            mime = attachmentDB.mime.orEmpty(),
            thumbnail_url = ThumbnailUrl(large = attachmentDB.thumbnailUrl.orEmpty()),
            localUri = attachmentDB.localUri
        )
    }

    /**
     * Only the large thumbnail URL survives the trip into the database; the other ThumbnailUrl
     * fields are dropped.
     */
    fun mapToDb(eventId: String, attachment: ChatAttachment): AttachmentDb {
        return AttachmentDb(
            id = attachment.id,
            eventId = eventId,
            name = attachment.name,
            url = attachment.url,
            size = attachment.size,
            mime = attachment.mime,
            thumbnailUrl = attachment.thumbnail_url?.large,
            localUri = attachment.localUri
        )
    }

    /**
     * The row is tied to its event only through eventId; the field values are copied across
     * unchanged.
     */
    fun mapToDb(eventId: String, unfurledMedia: UnfurledMedia): UnfurledMediaDb {
        return UnfurledMediaDb(
            eventId = eventId,
            url = unfurledMedia.url,
            type = unfurledMedia.type,
            title = unfurledMedia.title,
            description = unfurledMedia.description,
            thumbnailUrl = unfurledMedia.thumbnail_url,
            mime = unfurledMedia.mime,
            html = unfurledMedia.html
        )
    }

    fun mapToDb(author: UserApi): UserDb {
        // The row needs a non-null id, and a missing one is handed to missingAuthorId().
        val id = author.id ?: missingAuthorId()
        return UserDb(
            id = id,
            type = author.type,
            displayName = author.displayName,
            initials = author.initials,
            photo = author.photo
        )
    }

    fun mapToDb(chatEnvelopeApi: ChatEnvelopeApi): ChatEnvelopeDb {
        return ChatEnvelopeDb(
            id = chatEnvelopeApi.id,
            customerId = chatEnvelopeApi.customer.id ?: Long.MAX_VALUE,
            agentId = chatEnvelopeApi.agent?.id,
            createdAt = chatEnvelopeApi.createdAt.parseToOffsetDateTime(),
            startedConversationAt = chatEnvelopeApi.updatedAt?.parseToOffsetDateTime(),
            lastReadAt = null,
            pushUserId = chatEnvelopeApi.pusher[1],
            channel = chatEnvelopeApi.pusher[0]
        )
    }

    fun mapToUi(user: UserApi): AuthorUi {
        return AuthorUi(
            id = user.id,
            type = user.type,
            displayName = user.displayName,
            initials = user.initials,
            photo = user.photo
        )
    }

    fun mapToUi(user: UserDb): AuthorUi {
        return AuthorUi(
            id = user.id,
            type = user.type,
            displayName = user.displayName,
            initials = user.initials,
            photo = user.photo
        )
    }

    fun mapToUi(
        eventId: String,
        status: ChatEventStatus,
        authorUi: AuthorUi,
        attachmentDB: AttachmentDb,
        rendersAttachmentFooter: Boolean,
        isSameAuthorAsPreviousEvent: Boolean
    ): ChatMediaUi {
        // Same fallbacks as the attachment API mapping: empty strings for missing text fields and
        // a size of 1.
        return ChatMediaUi(
            attachmentId = attachmentDB.id,
            eventId = eventId,
            attachmentStatus = status,
            attachmentAuthorUi = authorUi,
            name = attachmentDB.name.orEmpty(),
            url = attachmentDB.url.orEmpty(),
            size = attachmentDB.size ?: 1,
            mime = attachmentDB.mime.orEmpty(),
            thumbnail_url = attachmentDB.thumbnailUrl,
            attachmentIsPreviousMessageFromSameAuthor = rendersAttachmentFooter,
            attachmentIsNextMessageFromSameAuthor = isSameAuthorAsPreviousEvent,
            localUri = attachmentDB.localUri
        )
    }

    fun mapToUi(
        eventId: String,
        status: ChatEventStatus,
        authorUi: AuthorUi,
        unfurledMediaDB: UnfurledMediaDb
    ): ChatItemUi {
        // A missing mime becomes an empty string before the image check; the description is passed
        // on unchanged so that null and empty can still be told apart.
        val mime = unfurledMediaDB.mime.orEmpty()
        val description = unfurledMediaDB.description

        return if (shouldRenderAsImage(mime, description)) {
            mapToChatMediaUi(eventId, mime, status, authorUi, unfurledMediaDB)
        } else {
            mapToUnfurledMediaUi(mime, status, authorUi, unfurledMediaDB)
        }
    }

    fun mapToUi(
        previousEvent: ChatEventRelations.ChatEvent?,
        nextEvent: ChatEventRelations.ChatEvent?,
        eventFull: ChatEventRelations.ChatEvent
    ): List<ChatItemUi> {
        val results = mutableListOf<ChatItemUi>()

        val chatEvent = eventFull.chatEvent
        val eventAuthor = eventFull.author

        // Both flags use UserDb equality. A null neighbour, as at either end of the list, gives
        // false.
        val sameAuthorAsPrevious = previousEvent?.author == eventAuthor
        val sameAsNextAuthor = nextEvent?.author == eventAuthor
        // The event is marked as a line item when the event before it has type lineItem, not when
        // it has that type itself.
        val renderAsLineItem = previousEvent?.chatEvent?.type == lineItem

        val author = mapToUi(eventAuthor)

        // The attachment footer logic and the text-item decision both use this flag, so it is
        // computed once.
        val hasExternalMessage = chatEvent.shouldAddChatEvent()
        val attachments = eventFull.createAttachments(
            status = chatEvent.status,
            author = author,
            hasExternalMessage = hasExternalMessage,
            sameAuthorAsPrevious = sameAuthorAsPrevious,
            sameAuthorAsNext = sameAsNextAuthor
        )
        val unfurledMedia = eventFull.createUnfurledMedia(chatEvent.status, author)

        // A typing event gets a text item even when its body is empty.
        if (hasExternalMessage || chatEvent.type == isTypingMessage) {
            val chatEventUi = ChatEventUi(
                id = chatEvent.id,
                type = chatEvent.type,
                status = chatEvent.status,
                body = chatEvent.body ?: "",
                createdAt = chatEvent.createdAt.formatToApi(),
                sameAuthorAsNext = sameAsNextAuthor,
                sameAuthorAsPrevious = sameAuthorAsPrevious,
                lineItem = renderAsLineItem,
                author = author,
                data = chatEvent.isRead
            )
            results.add(chatEventUi)
        }

        // The output order is fixed: the text item first, then attachments, then unfurled media.
        results.addAll(attachments)
        results.addAll(unfurledMedia)

        return results
    }
}
