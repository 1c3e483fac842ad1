/*
 * Dismisses the shown notification for a conversation by handing its id to the core notifier; a
 * blank id is ignored.
 */
package com.melvinia.beacon.conversation.results

import com.melvinia.beacon.notification.ConversationNotifier as CoreConversationNotifier

internal class ConversationNotifier(
    private val conversationNotificationDisplayer: CoreConversationNotifier
) {

    fun dismissNotification(conversationId: String) {
        conversationId
            .takeIf(String::isNotBlank)
            ?.let { cId -> conversationNotificationDisplayer.dismissConversation(cId) }
    }
}
