/*
 * Decides how the chat screen starts: it resumes a chat with its agent only when the cached chat
 * is unfinished, the session flags allow it and an agent is stored. Otherwise it returns the agent
 * list. resolveChatState checks the cached chat, resolveAgentChatState checks the stored agent,
 * and each failed check falls back to fetchConversations.
 */
package com.melvinia.beacon.chat.init

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.cache.chat.ChatEventMapper
import com.melvinia.beacon.cache.chat.ChatRepository
import com.melvinia.beacon.api.BeaconApi
import com.melvinia.beacon.api.FetchStrategy
import com.melvinia.beacon.chat.domain.ChatStateManager
import com.melvinia.beacon.chat.init.InitChatUseCase.InitResult

internal class ChatStateProvider(
    private val datastore: BeaconDatastore,
    private val chatState: ChatStateManager,
    private val chatRepository: ChatRepository,
    private val mapper: ChatEventMapper,
    private val beaconRepository: BeaconApi
) {

    /**
     * Rejects null, 0 and 1, so agentId 1L gives false and 2L gives true.
     */
    private fun isValidAgentId(agentId: Long?): Boolean {
        return agentId != null && agentId > 1L
    }

    suspend fun resolveChatState(): InitResult {
        return when (val chat = chatRepository.fetchChat(FetchStrategy.CACHE)) {
            null -> fetchConversations()

            else -> {
                // Both the manager's active flag and an unfinished chat are required to resume.
                if (chatState.isActive && !chat.isEnded()) {
                    resolveAgentChatState(chat.agentId)
                } else {
                    fetchConversations()
                }
            }
        }
    }

    suspend fun resolveAgentChatState(agentId: Long?): InitResult {
        return when (val agent = chatRepository.getAgent()) {
            null -> fetchConversations()

            else -> {
                // The author shown comes from the stored agent; agentId only gates whether to
                // resume.
                if (chatState.isChatting && isValidAgentId(agentId)) {
                    InitResult.Started(
                        datastore.contactFormOptions.allowAttachments,
                        mapper.toAuthorUi(agent)
                    )
                } else {
                    fetchConversations()
                }
            }
        }
    }

    /**
     * Builds Initial from the agents returned by the API.
     */
    suspend fun fetchConversations(): InitResult.Initial {
        return beaconRepository
            .getAgents()
            .let(InitResult::Initial)
    }
}
