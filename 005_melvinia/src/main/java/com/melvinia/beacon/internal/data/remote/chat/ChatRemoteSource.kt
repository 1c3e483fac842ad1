package com.melvinia.beacon.internal.data.remote.chat

import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.TimelineEvent

/**
 * The chat API as the SDK calls it (ChatRemoteSource.java is the same interface in its compiled
 * Java form, which Kotlin cannot implement with suspend functions). Failures are thrown as
 * ApiException.
 */
internal interface ChatRemoteSource {

    suspend fun addAttachment(chatId: String, attachment: ChatAttachmentApi): ChatEventApi

    suspend fun addMessage(
        chatId: String,
        messageId: String,
        body: String,
        attachments: List<ChatAttachmentApi> = emptyList()
    ): ChatEnvelopeApi

    suspend fun fetchCurrentChat(): ChatEnvelopeApi

    suspend fun fetchEnvelope(chatId: String): ChatEnvelopeApi

    suspend fun fetchEvent(eventId: String): ChatEventApi

    suspend fun getAgents(): List<BeaconAgent>

    /**
     * This call is not suspend, so unlike the rest it runs synchronously on the caller's thread.
     */
    fun getChannels(socketId: String, channelName: String): Map<String, RealtimeChannelApi>

    suspend fun getEvents(): List<ChatEventApi>

    suspend fun getTimestamp(): Long

    suspend fun getUser(): UserApi

    suspend fun rateChat(rating: Int, comment: String?)

    suspend fun startChat(
        chatId: String,
        subject: String,
        timelineEvents: List<TimelineEvent>,
        subscribe: String?,
        sessionAttributes: Map<String, String>?
    ): ChatEnvelopeApi
}
