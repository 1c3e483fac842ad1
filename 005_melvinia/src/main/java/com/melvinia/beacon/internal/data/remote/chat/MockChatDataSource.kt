/*
 * Serves canned chat responses in place of a network source. Envelopes are either parsed from JSON
 * assets or built in code with fresh timestamps. startChat, fetchEnvelope, addMessage and
 * fetchCurrentChat suspend for 1.5 seconds before answering. startChat and fetchEvent force-unwrap
 * the parsed asset, so a missing or unreadable asset throws NullPointerException there. Call
 * arguments are mostly logged or ignored; only chatId and eventId change what comes back.
 */
package com.melvinia.beacon.internal.data.remote.chat

import android.content.res.AssetManager
import com.melvinia.beacon.converter.ConverterProvider
import com.melvinia.beacon.internal.data.extensions.nowUTCFormattedToApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.squareup.moshi.Types
import java.io.IOException
import kotlinx.coroutines.delay
import okio.BufferedSource
import okio.Okio
import timber.log.Timber

internal class MockChatDataSource(
    private val assetManager: AssetManager,
    private val parser: ConverterProvider
) : ChatRemoteSource {

    // Returns null when the asset can't be read
    private fun <T> readJsonAsset(fileName: String, type: Class<T>): T? {
        // The buffer is declared outside the try so the finally block can close it even when
        // opening or parsing fails.
        var buffer: BufferedSource? = null

        return try {
            // Assets are read from the json/ folder with a .json suffix, so fileName "event" opens
            // json/event.json.
            buffer = Okio.buffer(Okio.source(assetManager.open("json/$fileName.json")))

            parser.getConverter(type).deserializeSource(buffer)
        } catch (ex: IOException) {
            null
        } finally {
            try {
                buffer?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * createdAt and updatedAt come from two separate clock reads, so they may differ slightly.
     * endedAt stays empty here, and fetchCurrentChat overwrites it with the current time.
     */
    private fun buildEnvelope(
        chatId: String
    ) = ChatEnvelopeApi(
        id = chatId,
        createdAt = nowUTCFormattedToApi(),
        updatedAt = nowUTCFormattedToApi(),
        endedAt = "",
        agent = null,
        customer = buildCustomerUser(),
        pusher = listOf(
            "presence-55494",
            "private-55494"
        )
    )

    private fun buildCustomerUser() = UserApi(
        id = 213,
        type = AuthorType.customer,
        displayName = "Boom broom",
        initials = "PH",
        photo = ""
    )

    private fun buildAgentUser() = UserApi(
        id = 2,
        type = AuthorType.agent,
        displayName = "foo",
        initials = "SA",
        photo = "https://avatars.example/users/agent.jpg"
    )

    /**
     * Suspends the caller for 1500 ms without blocking its thread.
     */
    private suspend fun simulateNetworkDelay() = delay(1500)

    override suspend fun startChat(
        chatId: String,
        subject: String,
        events: List<TimelineEvent>,
        subscribe: String?,
        sessionAttributes: Map<String, String>?
    ): ChatEnvelopeApi {
        Timber.d("Uploading chat with subject: \"$subject\"")

        simulateNetworkDelay()

        // subject is only logged, and chatId, events, subscribe and sessionAttributes are ignored.
        // The returned id comes from json/chat_envelope.json, not from chatId.
        return readJsonAsset("chat_envelope", ChatEnvelopeApi::class.java)!!
    }

    override suspend fun addAttachment(chatId: String, file: ChatAttachmentApi): ChatEventApi {
        TODO("AddAttachment not mocked!")
    }

    override suspend fun fetchEnvelope(chatId: String): ChatEnvelopeApi {
        simulateNetworkDelay()

        return buildEnvelope(chatId)
    }

    override suspend fun addMessage(
        chatId: String,
        messageId: String,
        message: String,
        attachments: List<ChatAttachmentApi>
    ): ChatEnvelopeApi {
        Timber.d("Uploading message: \"$message\"")

        simulateNetworkDelay()

        return buildEnvelope(chatId)
    }

    override suspend fun fetchCurrentChat(): ChatEnvelopeApi {
        Timber.d("Ending chat on server")

        simulateNetworkDelay()

        // Always returns the fixed id "FOOBAR" with endedAt set to now, whatever chat was started
        // before.
        return buildEnvelope("FOOBAR").copy(
            endedAt = nowUTCFormattedToApi()
        )
    }

    override suspend fun fetchEvent(eventId: String): ChatEventApi {
        // Every field except id comes from json/event.json, so repeated calls differ only by the
        // eventId passed in.
        val chatApiEvent: ChatEventApi = readJsonAsset("event", ChatEventApi::class.java)!!

        return chatApiEvent.copy(id = eventId)
    }

    override suspend fun getEvents(): List<ChatEventApi> = emptyList()

    override suspend fun getAgents(): List<BeaconAgent> {
        val agentApi = buildAgentUser()

        // Copies name, initials and image from buildAgentUser but fixes the id at 1. That user's
        // initials are "SA", so the "MK" fallback is not reached.
        return listOf(
            BeaconAgent(
                id = 1,
                name = agentApi.displayName,
                initials = agentApi.initials ?: "MK",
                image = agentApi.photo
            )
        )
    }

    /**
     * Returns an empty map for any socketId and channelName.
     */
    override fun getChannels(
        socketId: String,
        channelName: String
    ): Map<String, RealtimeChannelApi> {
        val type = Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            RealtimeChannelApi::class.java
        )
        val parsedChannels: Map<String, RealtimeChannelApi> = emptyMap()

        return parsedChannels
    }

    /**
     * A customer with id 1 and null name, initials and photo.
     */
    override suspend fun getUser(): UserApi = UserApi(
        id = 1,
        type = AuthorType.customer,
        displayName = null,
        initials = null,
        photo = null
    )

    /**
     * A fixed value of 10, not a clock reading.
     */
    override suspend fun getTimestamp(): Long = 10

    override suspend fun rateChat(satisfaction: Int, comment: String?) {
        // no-op
    }
}
