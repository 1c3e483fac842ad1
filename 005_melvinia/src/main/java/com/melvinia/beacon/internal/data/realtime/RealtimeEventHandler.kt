/*
 * Turns named realtime events into chat actions. handle passes the name and raw payload to the
 * parser, then sends the parsed event to one private reaction, and each reaction launches a
 * coroutine on a scope owned by this class. The message, agent-left and end-chat reactions first
 * check that the local store has the event's chat synced, and drop the event otherwise. handle
 * returns before any launched work finishes, and separate launches on the default IO dispatcher
 * can run at the same time, so events need not complete in the order they arrived.
 */
package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.chat.domain.ChatEventSender
import com.melvinia.beacon.chat.domain.ChatStateManager
import com.melvinia.beacon.cache.chat.ChatLocalStore
import com.melvinia.beacon.cache.chat.ChatRepository
import com.melvinia.beacon.chat.events.AgentTypingHandler
import com.melvinia.beacon.chat.events.AgentTypingUseCase
import com.melvinia.beacon.chat.events.ChatEventProcessor
import com.melvinia.beacon.chat.init.UserLineItemSaver
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

internal class RealtimeEventHandler(
    private val chatRepository: ChatRepository,
    private val parser: RealtimeEventParser,
    private val chatState: ChatStateManager,
    private val helpBot: ChatEventSender,
    private val agentTypingUseCase: AgentTypingUseCase,
    private val messageAddedUseCase: AgentTypingHandler,
    private val messageUpdatedUseCase: ChatEventProcessor,
    private val chatDatastore: ChatLocalStore,
    private val startChatUseCase: UserLineItemSaver,
    context: CoroutineContext = Dispatchers.IO
) {

    private val job = Job()
    /**
     * Registered under the CoroutineExceptionHandler key, so uncaught failures in coroutines
     * launched on this scope are logged by it.
     */
    private val exceptionHandler = RealtimeExceptionHandler(CoroutineExceptionHandler)

    /**
     * Every launch in this class uses this scope, which combines the injected context (IO by
     * default), the shared job and the logging handler.
     */
    private val scope = CoroutineScope(context + job + exceptionHandler)

    fun handle(
        eventName: String,
        data: String
    ) {
        // A null parse result, or any event type not matched below, falls through to the verbose
        // log and is otherwise ignored.
        when (val event: RealtimeEventData? = parser.parse(eventName, data)) {
            is RealtimeEventData.AddMessage -> {
                onMessageAdded(
                    eventId = event.eventId,
                    chatId = event.chatId
                )
            }
            is RealtimeEventData.UpdateMessage -> {
                onMessageUpdated(
                    eventId = event.eventId,
                    chatId = event.chatId
                )
            }
            is RealtimeEventData.ChatEnded -> {
                clearHelpBot()
            }
            is RealtimeEventData.AgentJoined -> {
                onAgentAdded(agent = event.agent)
            }
            is RealtimeEventData.EndChat -> {
                updateChatState(event)
            }
            is RealtimeEventData.AgentLeft -> {
                onAgentLeft(event.chatId)
            }
            is RealtimeEventData.AgentTyping -> {
                // AgentTyping events that are not notes end up calling execute(true), and
                // AgentTypingStopped events that are not notes call execute(false).
                onTypingStopped(event.isNote)
            }
            is RealtimeEventData.AgentTypingStopped -> {
                onTypingStarted(event.isNote)
            }
            else -> {
                Timber.v("Ignoring realtime Event $event")
            }
        }
    }

    private fun onMessageAdded(
        eventId: String,
        chatId: String
    ) {
        // The sync check runs on the caller's thread before the launch; an event for an unsynced
        // chat is discarded, not queued.
        if (chatDatastore.isSynced(chatId)) {
            scope.launch {
                messageAddedUseCase.handleAgentEvent(eventId)
            }
        }
    }

    private fun onMessageUpdated(
        eventId: String,
        chatId: String
    ) {
        if (chatDatastore.isSynced(chatId)) {
            scope.launch {
                messageUpdatedUseCase.processEvent(eventId)
            }
        }
    }

    private fun clearHelpBot() {
        scope.launch {
            helpBot.sendWaitMessage()
        }
    }

    private fun onAgentLeft(chatId: String) {
        if (chatDatastore.isSynced(chatId)) {
            scope.launch {
                val agent = chatRepository.getAgent()
                Timber.i("Agent left $agent")
                // If no agent is stored, or the agent has no display name, an empty string is
                // sent.
                helpBot.sendMessage(agent?.displayName.orEmpty())
                // The reset runs only after the message send returns, inside the same coroutine.
                chatState.reset()
            }
        }
    }

    private fun onTypingStarted(isNote: Boolean) {
        if (isNote.not()) {
            scope.launch {
                agentTypingUseCase.execute(false)
            }
        }
    }

    private fun onTypingStopped(isNote: Boolean) {
        if (isNote.not()) {
            scope.launch {
                agentTypingUseCase.execute(true)
            }
        }
    }

    private fun onAgentAdded(agent: UserApi) {
        scope.launch {
            Timber.d("Agent added $agent")
            startChatUseCase.updateUserLineItem(agent)
        }
    }

    private fun updateChatState(event: RealtimeEventData.EndChat) {
        if (chatDatastore.isSynced(event.chatId)) {
            scope.launch {

                // Example: an EndChat that arrives while isChatting is false ends the chat with
                // STALE_UNASSIGNED; the event's own reason is used only while chatting.
                val reason = when {
                    chatState.isChatting -> event.reason
                    else -> {
                        ChatStateManager.ChatEndReason.STALE_UNASSIGNED
                    }
                }
                chatState.endChat(reason)
            }
        }
    }
}
