/*
 * Wraps each chat endpoint of ChatApiService and unwraps every response with getOrThrow. Every
 * call except the agent listing carries a bearer header built from the token in ChatDatastore. The
 * calls that take no chat id read the current one from ChatDatastore, so a chat id must be stored
 * there before ending, rating, counting, fetching events or sending the closed event. The full
 * event history is gathered page by page into one list.
 */
package com.melvinia.beacon.internal.data.remote.chat

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.data.chat.local.ChatDatastore
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.internal.presentation.common.AttachmentUploadHelper
import java.io.FileNotFoundException
import okhttp3.MultipartBody

/**
 * Implementation of [ChatApiClient] that communicates with the remote chat API using the provided
 * [ChatApiService] and [BeaconDatastore].
 */
internal class RemoteChatApiClient(
    private val datastore: BeaconDatastore,
    private val chatApiService: ChatApiService,
    private val chatDatastore: ChatDatastore,
    private val attachmentHelper: AttachmentUploadHelper
) : ChatApiClient {

    /**
     * The agent listing is the only call here without the chat auth header; it identifies the
     * caller only by the beacon id and install id from BeaconDatastore.
     */
    override suspend fun getAvailableAgents(): List<BeaconAgent> {
        val beaconId = datastore.beaconId
        val installId = datastore.installId

        return chatApiService.availableAgents(beaconId, installId)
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

        // Timeline events are converted to their API form before sending, and validExtensions is
        // always sent as an empty list.
        return chatApiService.startChat(
            chatId = chatId,
            auth = createChatAuthHeader(),
            requestBodyApi = StartChatRequestBodyApi(
                firstMessage = firstMessage,
                events = TimelineEvent.convertTimelineEventListForApi(events),
                validExtensions = emptyList(),
                deviceId = deviceId,
                sessionAttributes = sessionAttributes
            )
        ).getOrThrow()

    }

    override suspend fun getChat(chatId: String) =
        chatApiService.getChat(createChatAuthHeader(), chatId).getOrThrow()

    /**
     * The same messageId is passed both as a request argument and as the id inside the body.
     */
    override suspend fun addMessage(
        chatId: String, messageId: String, message: String, attachments: List<ChatAttachmentApi>
    ) = chatApiService.addMessage(
        auth = createChatAuthHeader(),
        chatId = chatId,
        messageId = messageId,
        requestBodyApi = AddMessageRequestBodyApi(
            id = messageId,
            message = message,
            attachments = attachments
        )
    ).getOrThrow()

    /**
     * A missing localUri throws FileNotFoundException before any request is made; otherwise the
     * helper turns the uri and name into the multipart file part.
     */
    override suspend fun addAttachment(chatId: String, attachmentApi: ChatAttachmentApi) =
        chatApiService.addAttachments(
            auth = createChatAuthHeader(),
            chatId = chatId,
            attachmentFile = attachmentHelper.createPart(
                uri = attachmentApi.localUri ?: throw FileNotFoundException(),
                name = attachmentApi.name
            )
        ).getOrThrow()

    override suspend fun endChat() =
        chatApiService.endChat(createChatAuthHeader(), chatDatastore.chatId).getOrThrow()

    override suspend fun getChatEvent(eventId: String) =
        chatApiService.getChatEvent(createChatAuthHeader(), chatDatastore.chatId, eventId)
            .getOrThrow()

    override suspend fun getAllChatEvents(): List<ChatEventApi> =
        getChatEventsWithPagination(FIRST_PAGE, mutableListOf())

    /**
     * Recurses once per page, appending each page to the shared totalResults list. The next page
     * number comes from the page the server reports, not from the argument: a reply with page 1
     * and hasMore true leads to a request for page 2.
     */
    private suspend fun getChatEventsWithPagination(
        page: Int,
        totalResults: MutableList<ChatEventApi>
    ): List<ChatEventApi> {
        val result = chatApiService.getChatEvents(
            auth = createChatAuthHeader(),
            chatId = chatDatastore.chatId,
            page = page
        ).getOrThrow()

        totalResults.addAll(result.results)

        return if (result.pagination.hasMore) {
            getChatEventsWithPagination(result.pagination.page + 1, totalResults)
        } else {
            totalResults
        }
    }

    /**
     * Unlike the other calls this is not suspending and runs the request with execute() on the
     * calling thread.
     */
    @Throws(ChatApiThrowable::class)
    override fun pusherAuth(
        socketId: String,
        channelName: String
    ): Map<String, RealtimeChannelApi> = chatApiService.pusherAuth(
        requestBody = createRealtimeAuthRequestBody(
            socketId = socketId,
            channelName = channelName
        ),
        auth = createChatAuthHeader()
    ).execute().getOrThrow()

    override suspend fun sendBeaconClosedEvent(): UserApi =
        chatApiService.sendBeaconClosedEvent(
            auth = createChatAuthHeader(),
            chatId = chatDatastore.chatId
        ).getOrThrow()

    /**
     * The count results are a map keyed by chat id; if the current chat id is absent, the count is
     * 0.
     */
    override suspend fun getMessageEventCount(): Long =
        chatApiService.getCount(
            auth = createChatAuthHeader(),
            input = chatDatastore.chatId
        ).getOrThrow().results[chatDatastore.chatId] ?: 0

    override suspend fun rateChat(
        rating: Int,
        comments: String?
    ) {
        // Null comments are sent as an empty string alongside the rating.
        chatApiService.rateChat(
            auth = createChatAuthHeader(),
            chatId = chatDatastore.chatId,
            requestBody = ChatRatingRequestBodyApi(
                comments = comments ?: "",
                rating = rating
            )
        ).getOrThrow()
    }

    /**
     * The token is read from ChatDatastore on each call, so every request uses whatever token is
     * stored at that moment.
     */
    private fun createChatAuthHeader(): String = "Bearer ${chatDatastore.token()}"

    /**
     * Builds a form body holding socket_id and a single indexed channel_name[0] field, so only one
     * channel is authorised per call.
     */
    private fun createRealtimeAuthRequestBody(
        socketId: String,
        channelName: String
    ): MultipartBody {
        return MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("socket_id", socketId)
            .addFormDataPart("channel_name[0]", channelName)
            .build()
    }

    companion object {
        /**
         * Event pages are numbered from 1.
         */
        private const val FIRST_PAGE = 1
    }
}
