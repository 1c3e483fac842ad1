/*
 * Models a conversation-reply notification built from a flat string map of payload fields, keeping
 * the action, conversation, title, body and an optional mailbox.
 */
package com.melvinia.beacon.internal.ui.model

internal data class BeaconConversationReplyNotification(
    val action: String,
    val conversationId: String,
    val title: String,
    val mailboxId: String?,
    val body: String
) : BeaconNotification {

    companion object {

        /**
         * getValue throws NoSuchElementException when a required key is missing, so only mailboxId
         * may be absent, in which case it becomes null.
         */
        fun from(data: Map<String, String>) =
            BeaconConversationReplyNotification(
                action = data.getValue("twi_action"),
                conversationId = data.getValue("conversationId"),
                title = data.getValue("twi_title"),
                mailboxId = data["mailboxId"],
                body = data.getValue("twi_body")
            )
    }
}
