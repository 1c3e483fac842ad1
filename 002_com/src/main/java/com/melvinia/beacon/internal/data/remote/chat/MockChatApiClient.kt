/*
 * Answers every chat backend call locally, without any network access. Most calls first suspend
 * for 1.5 seconds in waitABit. They then return either an envelope built in memory around a fixed
 * customer or a value parsed from a bundled JSON asset through the adapter that parser supplies.
 * The class keeps no state between calls, so a result never reflects earlier messages.
 */
package com.melvinia.beacon.internal.data.remote.chat

import json.ChatServiceConfig
import android.content.res.AssetManager
import com.melvinia.beacon.internal.data.extensions.nowUTCFormattedToApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.squareup.moshi.Types
import java.io.IOException
import kotlinx.coroutines.delay
import okio.BufferedSource
import okio.buffer
import okio.source
import timber.log.Timber

internal class MockChatApiClient(private val assetManager: AssetManager, private val parser: ChatServiceConfig) : ChatApiClient {

  override suspend fun startChat(chatId: String, firstMessage: String, events: List<TimelineEvent>, deviceId: String?, sessionAttributes: Map<String, String>?): ChatEnvelopeApi {
    Timber.d("Uploading chat with subject: \"$firstMessage\"")
    waitABit()
    // The !! turns a null from readFileAs, such as when the asset is missing, into a
    // NullPointerException.
    return readFileAs("chat_envelope", ChatEnvelopeApi::class.java)!!
  }

  override suspend fun addAttachment(
    chatId: String,
    attachmentApi: ChatAttachmentApi
  ): ChatEventApi {
    TODO("AddAttachment not mocked!")
  }

  override suspend fun getChat(chatId: String): ChatEnvelopeApi {
    waitABit()
    return mockChatEnvelope(chatId)
  }

  override suspend fun addMessage(chatId: String, messageId: String, message: String, attachments: List<ChatAttachmentApi>): ChatEnvelopeApi {
    Timber.d("Uploading message: \"$message\"")
    waitABit()
    return mockChatEnvelope(chatId)
  }

  override suspend fun endChat(): ChatEnvelopeApi {
    Timber.d("Ending chat on server")
    waitABit()
    // Ignores which chat is open: the id is always FOOBAR, and closedAt is set to the current time
    // instead of the empty string.
    return mockChatEnvelope(id = "FOOBAR").copy(closedAt = nowUTCFormattedToApi())
  }

  override suspend fun getChatEvent(eventId: String): ChatEventApi {
    // Reuses one asset template and swaps in the requested id, so the result echoes the caller's
    // eventId.
    return readFileAs("event", ChatEventApi::class.java)!!.copy(id = eventId)
  }

  override suspend fun getAllChatEvents(): List<ChatEventApi> {
    return emptyList()
  }

  override suspend fun getAvailableAgents(): List<BeaconAgent> {
    val agent = sampleAgentAuthor()
    // "MK" applies only when initials are null; sampleAgentAuthor sets "SA", so this yields agent
    // 1 named foo with initials SA.
    return listOf(BeaconAgent(1, agent.displayName, agent.initials ?: "MK", agent.photo))
  }

 override fun pusherAuth(socketId: String, channelName: String): Map<String, RealtimeChannelApi> {
    val type = Types.newParameterizedType(
      Map::class.java,
      String::class.java,
      RealtimeChannelApi::class.java
    )

   return emptyMap()
  }

  override suspend fun sendBeaconClosedEvent(): UserApi {
    return UserApi(1, AuthorType.customer, null, null, null)
  }

  override suspend fun getMessageEventCount(): Long {
    return 10L
  }

  override suspend fun rateChat(rating: Int, comments: String?) {
  }

  // Reads a bundled JSON asset; returns null when it cannot be read
  private fun <T> readFileAs(file: String, type: Class<T>): T? {
    // Declared outside the try so finally can close it; it stays null if opening the asset fails.
    var source: BufferedSource? = null
    return try {
      // For example, file "event" resolves to json/event.json.
      val inputStream = assetManager.open("json/$file.json")
      source = inputStream.source().buffer()
      parser.adapter(type).fromJson(source)
    } catch (ignored: IOException) {
      null
    } finally {
      try {
        source?.close()
      } catch (e: IOException) {
        e.printStackTrace()
      }
    }
  }

  private suspend fun waitABit() {
    // Suspends the coroutine for 1500 ms without blocking its thread.
    delay(1500)
  }

  private fun mockChatEnvelope(id: String): ChatEnvelopeApi {
    // Both timestamps come from two separate clock reads. The envelope has no events, so callers
    // see an empty chat.
    return ChatEnvelopeApi(
      id = id,
      createdAt = nowUTCFormattedToApi(),
      updatedAt = nowUTCFormattedToApi(),
      closedAt = "",
      events = null,
      customer = mockCustomer(),
      channels = listOf("pusher-private-55494", "pusher-presence-55494")
    )
  }

  private fun mockCustomer(): UserApi {
    return UserApi(
      id = 213,
      type = AuthorType.customer,
      displayName = "Boom broom",
      initials = "PH",
      profilePhoto = ""
    )
  }

  private fun sampleAgentAuthor(): UserApi {
    return UserApi(
      id = 2,
      type = AuthorType.agent,
      displayName = "foo",
      initials = "SA",
      profilePhoto = "https://cdn.example/users/avatar.jpg"
    )
  }
}
