/*
 * Posts canned bot messages into the local chat event store, authored by a synthetic system user.
 * Each public send method picks one string from BeaconStrings and hands it to postMessage, which
 * builds a message event with a fresh key from chatIdGenerator. If the repository currently holds
 * the bot-typing event, the message is saved under that event's id instead of being stored as a
 * new event. Either way the event is marked LOCAL_ONLY.
 */
package com.melvinia.beacon.chat.domain

import com.melvinia.beacon.cache.chat.ChatEventRepository
import com.melvinia.beacon.cache.chat.Keyed
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.extensions.initials

private const val HELP_BOT_IS_TYPING_EVENT_ID = "HELP_BOT_IS_TYPING_EVENT_ID"

internal class ChatEventSender(
    private val chatEventRepository: ChatEventRepository,
    private val stringResolver: BeaconStrings,
    private val chatIdGenerator: Keyed
) {

    /**
     * Rebuilt on every access, so the display name and initials follow the current chatbot name
     * text; the id is fixed at 1 with the system author type.
     */
    private val systemUser: UserApi
        get() = UserApi(
            id = 1,
            type = AuthorType.system,
            displayName = stringResolver.chatbotNameText,
            initials = stringResolver.chatbotNameText.initials(),
            photo = ""
        )

    suspend fun sendGreeting() {
        postMessage(stringResolver.chatbotGreetText)
    }

    suspend fun sendFollowUp() {
        postMessage(stringResolver.chatbotConfirmationText)
    }

    suspend fun sendStartMessage() {
        postMessage(stringResolver.chatbotGenericErrorText)
    }

    suspend fun sendIntroMessage() {
        postMessage(stringResolver.emailNotValidText)
    }

    suspend fun sendWaitMessage() {
        postMessage(stringResolver.chatbotInactivityPromptText)
    }

    suspend fun sendClosingMessage() {
        postMessage(stringResolver.getChatbotPromptEmail())
    }

    /**
     * The given text is not posted as is but passed through the agent-disconnected template.
     */
    suspend fun sendMessage(message: String) {
        postMessage(stringResolver.getChatBotAgentDisconnectedMessage(message))
    }

    private suspend fun postMessage(message: String) {
        val eventApi =
            ChatEventApi(chatIdGenerator.getKey(), body = message, type = ChatEventType.message, author = systemUser)

        // While the bot typing event exists, the message is saved under its id
        if (isBotTyping()) {
            chatEventRepository.saveLocalEvent(eventApi, ChatEventStatus.LOCAL_ONLY, HELP_BOT_IS_TYPING_EVENT_ID)
        } else {
            chatEventRepository.storeEvent(eventApi, ChatEventStatus.LOCAL_ONLY)
        }
    }

    /**
     * Only whether an event with this id exists is checked, not its content.
     */
    private suspend fun isBotTyping(): Boolean = chatEventRepository.hasEventWithId(HELP_BOT_IS_TYPING_EVENT_ID)
}
