package com.melvinia.beacon.internal.presentation.push.chat

import com.melvinia.beacon.chat.sync.push.AgentReplyPushHandler
import com.melvinia.beacon.chat.sync.push.ChatEndedPushHandler
import com.melvinia.beacon.chat.sync.push.ChatInactivityPushHandler
import com.melvinia.beacon.internal.presentation.push.ChatNotification
import com.melvinia.beacon.internal.presentation.push.ChatNotificationParser
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Hands each chat push message to its handler, on a background coroutine: the agent reply handler
 * reads the event from the chat API and loads the agent's avatar.
 */
internal class ChatPushCoordinator(
    private val chatNotificationParser: ChatNotificationParser,
    private val agentReplyHandler: AgentReplyPushHandler,
    private val inactivityHandler: ChatInactivityPushHandler,
    private val endedHandler: ChatEndedPushHandler
) {
    private val scope = CoroutineScope(
        Dispatchers.IO + SupervisorJob() + CoroutineExceptionHandler { _, e ->
            Timber.e(e, "Error handling a chat push message")
        }
    )

    /**
     * Returns false, handling nothing, for data that is no chat notification.
     */
    fun handle(data: Map<String, String>): Boolean {
        val notification = chatNotificationParser.parse(data)
        when (notification) {
            is ChatNotification.ChatReplyNotification ->
                scope.launch { agentReplyHandler.handleAgentReply(notification) }
            is ChatNotification.ChatEndedNotification ->
                scope.launch { endedHandler.handleChatEnded(notification) }
            is ChatNotification.ChatInactivityNotification ->
                scope.launch { inactivityHandler.handleInactivity(notification) }
            ChatNotification.UnknownNotification -> return false
        }
        return true
    }
}
