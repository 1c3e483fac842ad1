/*
 * Stands in for the chat API without a network. startChat, getChat, addMessage and endChat each
 * wait 1.5 seconds, then answer either from JSON assets read through the injected parser or from
 * envelopes built in code with current timestamps. The other calls return fixed values at once,
 * and none of them keeps state between calls.
 */
package com.melvinia.beacon.internal.data.remote.chat

import android.content.res.AssetManager
import com.melvinia.beacon.a.a.Parser
import com.melvinia.beacon.internal.data.extensions.nowUTCFormattedToApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.squareup.moshi.Types
import java.io.IOException
import java.lang.reflect.Type
import kotlinx.coroutines.delay
import okio.BufferedSource
import okio.Okio
import timber.log.Timber

internal class MockChatApiClient(
    private val assetManager: AssetManager,
    private val parser: Parser
) : ChatApiClient {

    private fun <T> readFileAs(file: String, type: Class<T>): T? {
        var bufferedSource: BufferedSource? = null
        return try {
            val inputStream = assetManager.open("json/$file.json")
            bufferedSource = Okio.buffer(Okio.source(inputStream))

            parser.adapterFor(type).fromJson(bufferedSource)
        } catch (ioException: IOException) {
            null
        } finally {
            try {
                bufferedSource?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds an envelope for the given id with created and updated times set to now, an empty
     * closed-at value, no agent, the mock customer and two fixed channel names.
     */
    private fun mockChatEnvelope(chatId: String): ChatEnvelopeApi {
        return ChatEnvelopeApi(
            id = chatId,
            dateCreatedAt = nowUTCFormattedToApi(),
            dateUpdatedAt = nowUTCFormattedToApi(),
            messageBeaconClosedAt = "",
            agent = null,
            customer = mockCustomer(),
            channelNames = listOf("pusher-private-55494", "pusher-presence-55494")
        )
    }

    private fun mockCustomer(): UserApi = UserApi(
        id = 213L,
        type = AuthorType.customer,
        displayName = "Boom broom",
        initials = "PH",
        photo = ""
    )

    private fun sampleAgentAuthor(): UserApi = UserApi(id = 2,
        type = AuthorType.agent,
        displayName = "foo",
        initials = "SA",
        photo = "https://photos.example/users/agent.jpg")


    override fun pusherAuth(
        socketId: String,
        channelName: String
    ): Map<String, RealtimeChannelApi?> {
        // The built type is not used; the mock always returns an empty map.
        val pairs = arrayOf<Type>(
            String::class.java,
            RealtimeChannelApi::class.java
        )
        val type = Types.newParameterizedType(Map::class.java, *pairs)
        return emptyMap()
    }

    /**
     * Of its arguments only firstMessage is used, and only for logging; the result is the envelope
     * stored in the chat_envelope asset.
     */
    override suspend fun startChat(
        chatId: String,
        firstMessage: String,
        events: List<TimelineEvent>,
        deviceId: String?,
        sessionAttributes: Map<String, String>?
    ): ChatEnvelopeApi? {
        Timber.d("Uploading chat with subject: \"$firstMessage\"")
        waitABit()
        return readFileAs("chat_envelope", ChatEnvelopeApi::class.java)!!
    }


    override suspend fun addAttachment(
        chatId: String,
        attachmentApi: ChatAttachmentApi
    ): ChatEventApi? {
        TODO("AddAttachment not mocked!")
    }

    override suspend fun getChat(chatId: String): ChatEnvelopeApi? {
        waitABit()
        return mockChatEnvelope(chatId)
    }

    /**
     * The message and attachments are not stored, so the result is the same freshly built envelope
     * that getChat returns.
     */
    override suspend fun addMessage(
        chatId: String,
        messageId: String,
        message: String,
        attachments: List<ChatAttachmentApi>
    ): ChatEnvelopeApi? {
        Timber.d("Uploading message: \"$message\"")

        waitABit()
        return mockChatEnvelope(chatId)
    }

    /**
     * The id is fixed rather than taken from any started chat; copy sets only the closed-at field
     * to now.
     */
    override suspend fun endChat(): ChatEnvelopeApi? {
        Timber.d("Ending chat on server")

        waitABit()
        return mockChatEnvelope("FOOBAR").copy(
            messageBeaconClosedAt = nowUTCFormattedToApi()
        )
    }

    override suspend fun getChatEvent(
        eventId: String
    ): ChatEventApi? {
        // Every requested id gets the same event asset content, with only its eventId replaced.
        return readFileAs("event", ChatEventApi::class.java)!!.copy(eventId = eventId)
    }

    override suspend fun getAllChatEvents(): List<ChatEventApi?>? {
        return emptyList()
    }

    /**
     * Maps the sample agent author to a single BeaconAgent with id 1 rather than the author's id
     * 2; MK is used only when initials are null, and the sample author has initials.
     */
    override suspend fun getAvailableAgents(): List<BeaconAgent> {
        val author = sampleAgentAuthor()
        val id = 1
        val name = author.displayName
        val initials = author.initials ?: "MK"
        val photo = author.photo
        return listOf(BeaconAgent(id, name, initials, photo))
    }

    override suspend fun sendBeaconClosedEvent(): UserApi? =
        UserApi(
            id = 1L,
            type = AuthorType.customer,
            displayName = null,
            initials = null,
            photo = null
        )

    override suspend fun getMessageEventCount(): Long? = 10

    override suspend fun rateChat(rating: Int, comments: String?) = Unit

    private suspend fun waitABit() {
        delay(1500)
    }
}
