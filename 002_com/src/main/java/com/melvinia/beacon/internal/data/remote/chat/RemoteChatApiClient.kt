/*
 * Implements the chat API client by forwarding each operation to chatApiService and unwrapping
 * every response with getOrThrow, so failures surface as exceptions rather than return values.
 * Each chat call sends a bearer header built from the chat datastore's access token. The agent
 * lookup is the exception: it sends the beacon id and install id instead. Several calls use the
 * stored customer id as the chat identifier rather than taking one as a parameter. Event listing
 * walks server pages recursively and merges them into one list.
 */
package com.melvinia.beacon.internal.data.remote.chat

import attachment.AttachmentHelper
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import datastore.ChatDatastore
import java.io.FileNotFoundException
import okhttp3.MultipartBody

internal class RemoteChatApiClient(
    private val datastore: BeaconDatastore,
    private val chatApiService: ChatApiService,
    private val chatDatastore: ChatDatastore,
    private val attachmentHelper: AttachmentHelper
) : ChatApiClient {

    override suspend fun getAvailableAgents(): List<BeaconAgent> {
        return chatApiService.availableAgents(
            beaconId = datastore.beaconId,
            xBeaconInstallId = datastore.installId
        )
            .getOrThrow()
            .agents
    }

    @Throws(ChatApiThrowable::class)
    override suspend fun startChat(
        chatId: String,
        firstMessage: String,
        events: List<TimelineEvent>,
        deviceId: String?,
        sessionAttributes: Map<String, String>?
    ): ChatEnvelopeApi {
        // Only the given timeline events are converted and sent; the customerPrevious list is
        // always empty here.
        val body = StartChatRequestBodyApi(
            firstMessage = firstMessage,
            events = TimelineEvent.convertTimelineEventListForApi(events),
            customerPrevious = emptyList(),
            deviceId = deviceId,
            sessionAttributes = sessionAttributes
        )

        return chatApiService.startChat(
            createChatAuthHeader(),
            chatId,
            body
        )
            .getOrThrow()
    }

    override suspend fun getChat(chatId: String): ChatEnvelopeApi {
        return chatApiService.getChat(
            createChatAuthHeader(),
            chatId
        ).getOrThrow()
    }

    override suspend fun addMessage(
        chatId: String,
        messageId: String,
        message: String,
        attachments: List<ChatAttachmentApi>
    ): ChatEnvelopeApi {
        return chatApiService.addMessage(
            createChatAuthHeader(),
            chatId,
            messageId,
            AddMessageRequestBodyApi(
                msg = message,
                id = messageId,
                attachments = attachments
            )
        ).getOrThrow()
    }

    override suspend fun addAttachment(
        chatId: String,
        attachmentApi: ChatAttachmentApi
    ): ChatEventApi {
        // An attachment without a local URI cannot be turned into a multipart part, so it fails
        // before any request is made.
        val localUri = attachmentApi.localUri ?: throw FileNotFoundException()

        return chatApiService.addAttachments(
            createChatAuthHeader(),
            chatId,
            attachmentHelper.toMultipartPart(localUri, attachmentApi.name)
        )
            .getOrThrow()
    }

    override suspend fun endChat(): ChatEnvelopeApi {
        return chatApiService.endChat(
            createChatAuthHeader(),
            chatDatastore.customerId
        )
            .getOrThrow()
    }

    override suspend fun getChatEvent(eventId: String): ChatEventApi {
        return chatApiService.getChatEvent(
            createChatAuthHeader(),
            chatDatastore.customerId,
            eventId
        )
            .getOrThrow()
    }

    /**
     * Each call starts at page 1 with its own fresh list, so results from earlier calls never leak
     * into later ones.
     */
    override suspend fun getAllChatEvents(): List<ChatEventApi> = getChatEventsWithPagination(
        page = FIRST_PAGE,
        totalResults = mutableListOf()
    )

    // Fetches pages recursively until the server reports no more results.
    private suspend fun getChatEventsWithPagination(
        page: Int,
        totalResults: MutableList<ChatEventApi>
    ): List<ChatEventApi> {

        // The auth header is rebuilt for every page, so each page request reads the access token
        // as it stands at that moment.
        val result = chatApiService.getChatEvents(
            createChatAuthHeader(),
            chatDatastore.customerId,
            page
        )
            .getOrThrow()

        // Results are appended in page order, which keeps the merged list in the order the server
        // returned them.
        totalResults += result.results

        // The next page number comes from the page the server reports, not a local counter. For
        // example, a reply for page 3 with hasMore leads to a request for page 4. If any page
        // throws, the pages gathered so far are discarded along with the exception.
        return if (result.pagination.hasMore) {
            getChatEventsWithPagination(result.pagination.page + 1, totalResults)
        } else {
            totalResults
        }
    }

    @Throws(ChatApiThrowable::class)
    override fun pusherAuth(socketId: String, channelName: String): Map<String, RealtimeChannelApi> {
        // Unlike the other calls, this one is not a suspend function and runs its request
        // synchronously through execute().
        return chatApiService.pusherAuth(
            authorization = createChatAuthHeader(),
            request = createRealtimeAuthRequestBody(socketId, channelName)
        ).execute().getOrThrow()
    }

    override suspend fun sendBeaconClosedEvent(): UserApi {
        return chatApiService.sendBeaconClosedEvent(
            createChatAuthHeader(),
            chatDatastore.customerId
        )
            .getOrThrow()
    }

    /**
     * The count response is a map keyed by customer id; if the stored customer id is absent from
     * it, the result is 0.
     */
    override suspend fun getMessageEventCount(): Long {
        return chatApiService.getCount(
            createChatAuthHeader(),
            chatDatastore.customerId
        )
            .getOrThrow()
            .results[chatDatastore.customerId]
            ?: 0L
    }

    override suspend fun rateChat(rating: Int, comments: String?) {
        // The customer id is sent as the chat id, and null comments become an empty string. The
        // response value is ignored, so only a thrown failure matters.
        chatApiService.rateChat(
            authorization = createChatAuthHeader(),
            chatId = chatDatastore.customerId,
            requestBodyApi = ChatRatingRequestBodyApi(
                comment = comments.orEmpty(),
                rating = rating
            )
        ).getOrThrow()
    }

    /**
     * Builds a form body with the socket id and a single channel placed at index 0 of the
     * channel_name array.
     */
    private fun createRealtimeAuthRequestBody(socketId: String, channelName: String): MultipartBody =
        MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("socket_id", socketId)
            .addFormDataPart("channel_name[0]", channelName)
            .build()

    private fun createChatAuthHeader(): String {
        return "Bearer " + chatDatastore.accessToken
    }

    companion object {
        private const val FIRST_PAGE = 1
    }
}
