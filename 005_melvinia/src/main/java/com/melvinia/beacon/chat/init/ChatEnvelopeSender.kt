/*
 * Starts a chat on the remote source and returns the envelope it yields. It sends the generator's
 * key, the body of the stored subject event (empty when there is none), the given timeline events,
 * the optional email and the datastore's session attributes.
 */
package com.melvinia.beacon.chat.init

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.cache.chat.ChatEventRepository
import com.melvinia.beacon.cache.chat.Keyed
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.ChatRemoteSource
import com.melvinia.beacon.internal.domain.model.TimelineEvent

internal class ChatEnvelopeSender(
    private val chatApiClient: ChatRemoteSource,
    private val chatIdGenerator: Keyed,
    private val eventRepository: ChatEventRepository,
    private val beaconDatastore: BeaconDatastore
) {

    suspend fun postEnvelope(events: List<TimelineEvent>, email: String?): ChatEnvelopeApi {
        val db = eventRepository.loadSubjectEvent()

        return chatApiClient.startChat(
            chatIdGenerator.key,
            db?.body.orEmpty(),
            events,
            email,
            beaconDatastore.sessionAttributes
        )
    }
}
