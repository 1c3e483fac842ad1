/*
 * Handles an agent joining: it syncs the agent into the chat repository and sends a connected line
 * item naming the agent, using the resolver's fallback name when displayName is null. Only after
 * that is the chat state told that the agent joined.
 */
package com.melvinia.beacon.chat.init

import com.melvinia.beacon.chat.domain.ChatStateManager
import com.melvinia.beacon.cache.chat.ChatRepository
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.internal.presentation.common.BeaconStrings

internal class UserLineItemSaver(
    private val chatState: ChatStateManager,
    private val chatRepository: ChatRepository,
    private val stringResolver: BeaconStrings,
    private val saveLineItemUseCase: LineItemEventCreator
) {

    suspend fun updateUserLineItem(user: UserApi) {
        chatRepository.syncAgent(user)
        val userName = user.displayName ?: stringResolver.getChatAgentNameIfMissing()
        val message = stringResolver.getChatConnectedMessage(userName)
        saveLineItemUseCase.sendLineItem(message)
        chatState.onAgentJoined(user)
    }
}
