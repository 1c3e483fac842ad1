/*
 * Coordinates the current chat envelope between the remote source, the local envelope DAO and user
 * storage. The conversation id lives in chatStore.draftMessage: saveChat sets it, and every
 * lookup, remote fetch and agent update reads it. So saveChat, or an id stored earlier, must come
 * before the other calls.
 */
package com.melvinia.beacon.cache.chat

import com.melvinia.beacon.api.FetchStrategy
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDAO
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.ApiException
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.ChatRemoteSource
import com.melvinia.beacon.internal.data.remote.chat.UserApi

internal class ChatRepository(
    private val chatApi: ChatRemoteSource,
    private val chatStore: ChatLocalStore,
    private val chatDao: ChatEnvelopeDAO,
    private val userRepo: UserRepository,
    private val mapper: ChatEventMapper
) {

    suspend fun saveChat(envelope: ChatEnvelopeApi): ChatEnvelopeDB {
        // The id is stored before the users and the envelope are written, so later reads target
        // this envelope.
        chatStore.draftMessage = envelope.id
        userRepo.saveUser(envelope.customer)

        envelope.agent?.let {
            userRepo.saveUser(it)
        }
        val envelopeDb = mapper.toChatEnvelopeDB(envelope)
        chatDao.insert(envelopeDb)
        return envelopeDb
    }

    /**
     * Loads a ChatEnvelope from the local cache or fetches it from the API, depending on the strategy
     */
    @Throws(ApiException::class)
    suspend fun fetchChat(strategy: FetchStrategy): ChatEnvelopeDB? {
        return when (strategy) {
            // Returns null when nothing is cached for the stored id, while every other strategy
            // goes to the network.
            FetchStrategy.CACHE -> loadChatDB(chatStore.draftMessage)
            else -> fetchRemoteChat()
        }
    }

    /**
     * Fetches a ChatEnvelope from the API
     */
    @Throws(ApiException::class)
    private suspend fun fetchRemoteChat(): ChatEnvelopeDB {
        // The response is persisted through saveChat, which also overwrites the stored id with the
        // envelope's own id.
        val api = chatApi.fetchEnvelope(chatStore.draftMessage)
        return saveChat(api)
    }

    suspend fun getAgent(): UserDB? {
        return loadChatDB(chatStore.draftMessage)?.agentId?.let { userRepo.loadUser(it) }
    }

    suspend fun getCustomer(): UserDB? {
        // With no cached envelope this returns the placeholder customer, but a cached envelope
        // whose user row is missing yields null.
        val chatDb = loadChatDB(chatStore.draftMessage) ?: return DefaultUsers.PLACEHOLDER_CUSTOMER_DB
        return userRepo.loadUser(chatDb.customerId)
    }

    suspend fun getCustomerApi(): UserApi? {
        return getCustomer()?.let { mapper.toUserApi(it, false) } ?: DefaultUsers.PLACEHOLDER_CUSTOMER_API
    }

    suspend fun syncAgent(user: UserApi) {
        // A user without an id is ignored; otherwise the user is saved before the stored chat's
        // agent is set to that id.
        user.id?.let { id ->
            userRepo.saveUser(user)
            chatDao.updateAgent(id, chatStore.draftMessage)
        }
    }

    private fun loadChatDB(conversationId: String): ChatEnvelopeDB? {
        return chatDao.loadChatDB(conversationId)
    }
}
