/*
 * Serves canned chat responses in place of a remote chat source. Envelopes are either built in
 * memory, stamped with the current UTC time and a fixed customer, or parsed from JSON files under
 * the assets "json" folder. Most calls suspend for 1.5 seconds first to imitate network latency.
 * The class keeps no state between calls, so they may be made in any order.
 */
package com.melvinia.beacon.internal.data.remote.chat

import android.content.res.AssetManager
import com.melvinia.beacon.core.json.ApiConfig
import com.melvinia.beacon.internal.data.extensions.nowUTCFormattedToApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.squareup.moshi.Types
import java.io.IOException
import kotlinx.coroutines.delay
import okio.BufferedSource
import okio.Okio
import timber.log.Timber

internal class MockChatApi(
    private val assetManager: AssetManager,
    private val parser: ApiConfig
) : ChatRemoteSource {

    @Suppress("SameParameterValue")
    private fun <T> loadJson(name: String, clazz: Class<T>): T? {
        // Declared outside the try so the finally block can close whatever was opened, whether
        // parsing succeeded or failed.
        var source: BufferedSource? = null
        return try {
            source = Okio.buffer(Okio.source(assetManager.open("json/$name.json")))
            val adapter = parser.adapterFor(clazz)
            adapter.parse(source)
        } catch (e: IOException) {
            null
        } finally {
            try {
                // A failure while closing is only printed and does not replace the result.
                source?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Both time fields get the current time, and the envelope always carries the same customer and
     * the same two channel names, whatever chatId is passed.
     */
    private fun createChatEnvelope(chatId: String): ChatEnvelopeApi {
        return ChatEnvelopeApi(
            chatId,
            nowUTCFormattedToApi(),
            nowUTCFormattedToApi(),
            "",
            null,
            customerUser(),
            listOf("pusher-private-55494", "pusher-presence-55494")
        )
    }

    private fun customerUser(): UserApi {
        return UserApi(
            213,
            AuthorType.customer,
            "Boom broom",
            "PH",
            ""
        )
    }

    private fun agentUser(): UserApi {
        return UserApi(
            2,
            AuthorType.agent,
            "foo",
            "SA",
            "https://cdn.example/users/agent.jpg"
        )
    }

    /**
     * Suspends the calling coroutine for 1500 ms without blocking its thread.
     */
    private suspend fun simulateDelay() = Unit.also { delay(1500) }

    override suspend fun addAttachment(chatId: String, attachment: ChatAttachmentApi): ChatEventApi {
        TODO("AddAttachment not mocked!")
    }

    override suspend fun createEvent(token: String): ChatEventApi {
        // Everything except the id comes from json/event.json; copy swaps in the caller's token as
        // the id.
        return loadJson("event", ChatEventApi::class.java)!!
            .copy(id = token)
    }

    override suspend fun fetchChatEnvelope(id: String): ChatEnvelopeApi {
        simulateDelay()
        return createChatEnvelope(id)
    }

    override suspend fun uploadChat(
        id: String,
        subject: String,
        events: List<TimelineEvent>,
        option: String?,
        extras: Map<String, String>?
    ): ChatEnvelopeApi {
        Timber.d("Uploading chat with subject: \"$subject\"")
        simulateDelay()
        // The !! turns a missing or unparsable json/chat_envelope.json into a
        // NullPointerException.
        return loadJson("chat_envelope", ChatEnvelopeApi::class.java)!!
    }

    override suspend fun uploadMessage(
        chatId: String,
        token: String,
        message: String,
        attachments: List<ChatAttachmentApi>
    ): ChatEnvelopeApi {
        Timber.d("Uploading message: \"$message\"")
        simulateDelay()
        return createChatEnvelope(chatId)
    }

    override suspend fun endChat(): ChatEnvelopeApi {
        Timber.d("Ending chat on server")
        simulateDelay()
        // Same envelope as createChatEnvelope with a fixed id, plus endedAt set to the current
        // time.
        return createChatEnvelope(chatId = "FOOBAR").copy(endedAt = nowUTCFormattedToApi())
    }

    override suspend fun getEvents(): List<ChatEventApi> {
        return listOf()
    }

    override suspend fun getAgents(): List<BeaconAgent> {
        agentUser().let {
            // "MK" is used only when initials is null; agentUser supplies "SA", so that value is
            // returned.
            return listOf(BeaconAgent(1, it.displayName, it.initials ?: "MK", it.photo))
        }
    }

    override suspend fun getCustomer(): UserApi {
        return UserApi(1, AuthorType.customer, null, null, null)
    }

    override suspend fun getCount(): Long = 10

    override suspend fun updateStatus(typing: Int, field: String?) {
    }

    override fun authorizeChannel(
        socketId: String,
        channelName: String
    ): Map<String, RealtimeChannelApi> {
        Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            RealtimeChannelApi::class.java
        )

        return mapOf()
    }
}
