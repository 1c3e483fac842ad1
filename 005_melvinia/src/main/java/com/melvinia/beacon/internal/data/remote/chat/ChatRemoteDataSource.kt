/*
 * Wraps the chat HTTP service so that each call returns its parsed payload or throws, because
 * every request result is unwrapped with getOrThrow. Most calls authenticate with a bearer header
 * built from the local chat store's draftName. Several calls that take no chat id argument pass
 * the store's draftMessage where the service expects an identifier. Message text and timeline
 * events become request body objects, attachments become multipart parts, and the event history is
 * gathered by requesting page after page until the API reports none remain.
 */
package com.melvinia.beacon.internal.data.remote.chat

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.cache.chat.ChatLocalStore
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import java.io.FileNotFoundException
import okhttp3.MultipartBody

internal class ChatRemoteDataSource(
    private val datastore: BeaconDatastore,
    private val chatApiService: ChatApiService,
    private val chatDatastore: ChatLocalStore,
    private val attachmentHelper: AttachmentHelper
) : ChatRemoteSource {

    /**
     * Authenticates with the beacon and install ids rather than the bearer token, and returns the
     * agents list from the response unchanged.
     */
    override suspend fun getAgents(): List<BeaconAgent> = chatApiService.availableAgents(
            datastore.beaconId,
            datastore.installId
    ).getOrThrow().agents

    @Throws(ApiException::class)
    override suspend fun startChat(
        chatId: String,
        subject: String,
        timelineEvents: List<TimelineEvent>,
        subscribe: String?,
        sessionAttributes: Map<String, String>?
    ): ChatEnvelopeApi {
        // Timeline events must be converted to their API form before they can go into the request
        // body.
        val timelineEventsApi = TimelineEvent.convertTimelineEventListForApi(timelineEvents)

        val requestBody = StartChatRequestBodyApi(
            subject = subject,
            timeline = timelineEventsApi,
            subscribe = subscribe,
            sessionAttributes = sessionAttributes
        )

        return chatApiService.startChat(
                bearerToken,
                chatId,
                requestBody
        ).getOrThrow()
    }

    override suspend fun fetchEnvelope(chatId: String): ChatEnvelopeApi = chatApiService.getChat(
            bearerToken,
            chatId
    ).getOrThrow()

    override suspend fun addMessage(
        chatId: String,
        messageId: String,
        body: String,
        attachments: List<ChatAttachmentApi>
    ): ChatEnvelopeApi {
        val requestBody = AddMessageRequestBodyApi(
                messageId,
                body,
                attachments
        )
        return chatApiService.addMessage(
                bearerToken,
                chatId,
                messageId,
                requestBody
        ).getOrThrow()
    }

    override suspend fun addAttachment(
        chatId: String,
        chatAttachment: ChatAttachmentApi
    ): ChatEventApi {
        // With no local URI there is no file to upload, so the call fails with
        // FileNotFoundException before any request is sent.
        val localUriStr = chatAttachment.localUri ?: throw FileNotFoundException()

        val attachmentPart = attachmentHelper.toMultipartPart(
                localUriStr,
                chatAttachment.name
        )

        return chatApiService.addAttachments(
                bearerToken,
                chatId,
                attachmentPart
        ).getOrThrow()
    }

    /**
     * Despite its name, this issues the service's endChat request, keyed by the store's
     * draftMessage, and returns the resulting envelope.
     */
    override suspend fun fetchCurrentChat(): ChatEnvelopeApi = chatApiService.endChat(
            bearerToken,
            chatDatastore.draftMessage
    ).getOrThrow()


    override suspend fun fetchEvent(eventId: String): ChatEventApi = chatApiService.getChatEvent(
            bearerToken,
            chatDatastore.draftMessage,
            eventId
    ).getOrThrow()

    /**
     * Starts at page 1 with an empty accumulator, which the recursion fills and returns.
     */
    override suspend fun getEvents(): List<ChatEventApi> = fetchChatEventsPage(
            page = 1,
            events = mutableListOf()
    )

    // Loads the given page and keeps requesting following pages while the API reports more
    private suspend fun fetchChatEventsPage(
        page: Int,
        events: MutableList<ChatEventApi>
    ): MutableList<ChatEventApi> {

        val paginationApi = chatApiService.getChatEvents(
                bearerToken,
                chatDatastore.draftMessage,
                page
        ).getOrThrow()

        events += paginationApi.results
        if (!paginationApi.pagination.hasMore) {
            return events
        }

        // The next page number comes from the page the server reports, not from the local
        // argument. For example, if page 2 reports hasMore, page 3 is requested next. Each further
        // page adds one recursive call.
        return fetchChatEventsPage(paginationApi.pagination.page + 1, events)
    }

    @Throws(ApiException::class)
    override fun getChannels(
        socketId: String,
        channelName: String
    ): Map<String, RealtimeChannelApi> {
        val authBody = buildPusherAuthBody(socketId, channelName)
        // Unlike the other calls, this one does not suspend. The request is executed blocking on
        // the caller's thread and then unwrapped.
        return chatApiService.pusherAuth(
                bearerToken,
                authBody
        ).execute().getOrThrow()
    }

    override suspend fun getUser(): UserApi = chatApiService.sendBeaconClosedEvent(
            bearerToken,
            chatDatastore.draftMessage
    ).getOrThrow()

    override suspend fun getTimestamp(): Long {
        val envelope = chatApiService.getCount(
                bearerToken,
                chatDatastore.draftMessage
        ).getOrThrow()

        // Looks up the count under the draftMessage key. A missing entry yields 0L rather than an
        // error.
        val timestamp = envelope.results[chatDatastore.draftMessage]
        return timestamp ?: 0L
    }

    override suspend fun rateChat(
        rating: Int,
        ratingText: String?
    ) {
        // A null ratingText is sent as an empty string. The response body is discarded once
        // getOrThrow has confirmed success.
        chatApiService.rateChat(
                bearerToken,
                chatDatastore.draftMessage,
                ChatRatingRequestBodyApi(ratingText.orEmpty(), rating)
        ).getOrThrow()
    }

    private fun buildPusherAuthBody(socketId: String, channelName: String): MultipartBody {
        // Builds a form body holding socket_id and channel_name[0], the indexed key form used for
        // the single channel name.
        return MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(PROP_SOCKET_ID, socketId)
            .addFormDataPart("$PROP_CHANNEL_NAME[$INDEX_0]", channelName)
            .build()
    }

    /**
     * Recomputed on every access, so a change to draftName in the store applies to the next
     * request.
     */
    private val bearerToken: String
        get() = "Bearer " + chatDatastore.draftName

    private companion object {
        const val INDEX_0 = 0
        const val PROP_SOCKET_ID = "socket_id"
        const val PROP_CHANNEL_NAME = "channel_name"
    }

}
