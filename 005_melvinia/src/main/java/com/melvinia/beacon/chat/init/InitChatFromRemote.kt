/*
 * Starts a chat from the local chat state and the server's copy of the chat. An inactive local
 * state clears stored events and returns the agent list as Initial. A missing, ended or failed
 * remote chat sets the state idle and returns Finished. Otherwise the realtime connection is
 * opened and Started carries the assigned agent.
 */
package com.melvinia.beacon.chat.init

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.api.BeaconApi
import com.melvinia.beacon.cache.chat.ChatEventMapper
import com.melvinia.beacon.cache.chat.ChatEventRepository
import com.melvinia.beacon.cache.chat.ChatRepository
import com.melvinia.beacon.chat.init.InitChatUseCase.InitResult
import com.melvinia.beacon.chat.init.InitChatUseCase.InitResult.Finished
import com.melvinia.beacon.chat.init.InitChatUseCase.InitResult.Initial
import com.melvinia.beacon.chat.init.InitChatUseCase.InitResult.Started
import com.melvinia.beacon.chat.domain.ChatStateManager
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.realtime.RealtimeConnector
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.api.FetchStrategy

internal class InitChatFromRemote(
    private val datastore: BeaconDatastore,
    private val chatState: ChatStateManager,
    private val chatRepository: ChatRepository,
    private val eventRepository: ChatEventRepository,
    private val chatEventSynchronizerService: RealtimeConnector,
    private val mapper: ChatEventMapper,
    private val startChatUseCase: UserLineItemSaver,
    private val chatErrorHandler: ChatErrorHandler,
    private val beaconRepository: BeaconApi
) {
    private fun endStaleChat(): InitResult {
        chatState.onIdle()
        return Finished(ChatStateManager.ChatEndReason.STALE_USER_ACTIVITY)
    }

    suspend fun initChat(): InitResult {
        if (!chatState.isActive) {
            return resyncEvents()
        }
        // This read happens before the remote fetch, so initChatFromUser can tell whether an agent
        // was stored before this check.
        val existingUser = chatRepository.getAgent()
        // A missing or ended remote chat counts as stale
        val hasEnded = fetchChatEnvelope()?.isEnded() != false
        return if (hasEnded) {
            endStaleChat()
        } else {
            initChatFromUser(existingUser)
        }
    }

    // Errors go to the error handler and are treated as no chat
    private suspend fun fetchChatEnvelope(): ChatEnvelopeDB? {
        return try {
            chatRepository.fetchChat(FetchStrategy.REMOTE_ONLY)
        } catch (ex: Throwable) {
            chatErrorHandler.handleError(ex)
            null
        }
    }

    /**
     * This runs when the local state is inactive: stored events are deleted and the state is reset
     * before the agent list is loaded.
     */
    private suspend fun resyncEvents(): InitResult {
        eventRepository.deleteAllEvents()
        chatState.reset()
        return loadAgents()
    }

    private suspend fun initChatFromUser(existingUser: UserDB?): InitResult {
        val user = chatRepository.getAgent()
        // The connection is opened before the null check, so it is opened even when no agent is
        // stored and Initial is returned.
        chatEventSynchronizerService.connect()

        if (user == null) return loadAgents()
        // The line item is saved only when no agent was stored before the fetch but one is now; if
        // the mapper returns null, the save is skipped.
        if (existingUser == null) {
            mapper.toUserApi(user, false)?.let { userApi ->
                startChatUseCase.updateUserLineItem(userApi)
            }
        }
        return Started(
            attachmentsEnabled = datastore.contactFormOptions.allowAttachments,
            assignedAgent = mapper.toAuthorUi(user)
        )
    }

    private suspend fun loadAgents(): InitResult {
        return Initial(agents = beaconRepository.getAgents())
    }
}
