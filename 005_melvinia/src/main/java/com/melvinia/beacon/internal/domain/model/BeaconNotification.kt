/*
 * Marker type for Beacon push notifications. Its companion holds the data-map keys and action
 * values, and checks that classify an incoming message by its action alone.
 */
package com.melvinia.beacon.internal.domain.model

internal interface BeaconNotification {
	companion object {
		const val KEY_ACTION = "twi_action"
		const val KEY_BODY = "twi_body"
		const val KEY_TITLE = "twi_title"
		const val KEY_CONVERSATION_ID = "conversationId"
		const val KEY_MAILBOX_ID = "mailboxId"
		const val KEY_AGENT_NAME = "agentDisplayName"
		const val KEY_AGENT_PHOTO_URL = "agentPhotoUrl"
		const val ACTION_AGENT_REPLY_CONVERSATION = "BEACON_THREAD_REPLY"
		const val ACTION_AGENT_REPLY_CHAT = "BEACON_CHAT_AGENT_REPLY"
		const val ACTION_CHAT_ENDED = "BEACON_CHAT_ENDED"
		const val ACTION_CHAT_INACTIVITY = "BEACON_CHAT_INACTIVITY"

		/**
		 * The thread-reply action is not in this set because isConversation handles it.
		 */
		private val SUPPORTED_CHAT_ACTIONS = setOf<String>(
			ACTION_CHAT_INACTIVITY,
			ACTION_CHAT_ENDED,
			ACTION_AGENT_REPLY_CHAT
		)

		fun isBeaconNotification(data: Map<String, String>?) = isConversation(data) || isChat(data)

		fun isConversation(data: Map<String, String>?) =
			data?.get(KEY_ACTION) == ACTION_AGENT_REPLY_CONVERSATION

		/**
		 * A null map or a missing action gives a null action, which matches no supported action,
		 * so the result is false.
		 */
		fun isChat(data: Map<String, String>?): Boolean {
			val action = data?.get(KEY_ACTION)
			return SUPPORTED_CHAT_ACTIONS.contains(action)
		}
	}
}
