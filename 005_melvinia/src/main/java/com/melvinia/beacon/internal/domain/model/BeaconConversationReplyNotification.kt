/*
 * Turns a push message's string map into a typed conversation-reply notification by reading values
 * under the keys shared from BeaconNotification.
 */
package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.domain.model.BeaconNotification.Companion.KEY_ACTION
import com.melvinia.beacon.internal.domain.model.BeaconNotification.Companion.KEY_AGENT_NAME
import com.melvinia.beacon.internal.domain.model.BeaconNotification.Companion.KEY_AGENT_PHOTO_URL
import com.melvinia.beacon.internal.domain.model.BeaconNotification.Companion.KEY_BODY
import com.melvinia.beacon.internal.domain.model.BeaconNotification.Companion.KEY_CONVERSATION_ID
import com.melvinia.beacon.internal.domain.model.BeaconNotification.Companion.KEY_MAILBOX_ID
import com.melvinia.beacon.internal.domain.model.BeaconNotification.Companion.KEY_TITLE

internal data class BeaconConversationReplyNotification(
	val action: String,
	val conversationId: String,
	val title: String?,
	val mailboxId: String?,
	val body: String,
	val agentName: String?,
	val agentPhotoUrl: String?
) : BeaconNotification {

	companion object {
		/**
		 * Action, conversation id and body are required, and getValue throws
		 * NoSuchElementException if any is absent. Title, mailbox id, agent name and photo URL
		 * become null when missing. isConversation checks only the action, so a map with the reply
		 * action but no body still throws here.
		 */
		fun from(data: Map<String, String>): BeaconConversationReplyNotification {
			return BeaconConversationReplyNotification(
				action = data.getValue(KEY_ACTION),
				conversationId = data.getValue(KEY_CONVERSATION_ID),
				title = data[KEY_TITLE],
				mailboxId = data[KEY_MAILBOX_ID],
				body = data.getValue(KEY_BODY),
				agentName = data[KEY_AGENT_NAME],
				agentPhotoUrl = data[KEY_AGENT_PHOTO_URL]
			)
		}
	}
}
