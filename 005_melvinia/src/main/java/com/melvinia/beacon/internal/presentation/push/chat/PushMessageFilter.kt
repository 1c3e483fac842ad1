package com.melvinia.beacon.internal.presentation.push.chat

import com.melvinia.beacon.internal.domain.model.BeaconConversationReplyNotification
import com.melvinia.beacon.internal.domain.model.BeaconNotification
import com.melvinia.beacon.notification.ConversationNotifier

/**
 * Routes a Beacon push message: a conversation reply becomes a conversation notification, and
 * chat messages go to the ChatPushCoordinator.
 */
internal class PushMessageFilter(
    private val chatPushCoordinator: ChatPushCoordinator,
    private val conversationNotifier: ConversationNotifier
) {

    /**
     * True when the message was one this SDK handles.
     */
    fun matches(data: Map<String, String>): Boolean {
        if (BeaconNotification.isConversation(data)) {
            conversationNotifier.showReply(BeaconConversationReplyNotification.from(data))
            return true
        }
        return chatPushCoordinator.handle(data)
    }
}
