/*
 * Models chat push notifications as a closed set of types, each built from a flat map of string
 * payload data. Each data subclass has a companion from that reads required fields with getValue
 * and optional ones by index. A payload missing a required key therefore throws instead of
 * producing a partial object. Key names for chat, event and agent fields are shared through the
 * outer companion, while the rest are written inline.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.ui.model.BeaconNotification

internal sealed class ChatNotifications : BeaconNotification {
    object UnsupportedNotification : ChatNotifications()

    data class BeaconChatReplyNotification(
        val action: String,
        val chatId: String,
        val eventId: String,
        val title: String?,
        val body: String,
        val agentName: String?,
        val agentPhotoUrl: String?
    ) : ChatNotifications() {
        companion object {
            /**
             * Throws NoSuchElementException if action, chat id, event id or body is absent; title
             * and both agent fields become null when their keys are missing.
             */
            fun from(data: Map<String, String>): BeaconChatReplyNotification {
                return BeaconChatReplyNotification(
                    action = data.getValue("twi_action"),
                    chatId = data.getValue(KEY_CHAT_ID),
                    eventId = data.getValue(KEY_EVENT_ID),
                    title = data["twi_title"],
                    body = data.getValue("twi_body"),
                    agentName = data[KEY_AGENT_NAME],
                    agentPhotoUrl = data[KEY_AGENT_PHOTO_URL]
                )
            }
        }
    }

    data class BeaconChatEndedNotification(
        val action: String,
        val chatId: String,
        val body: String
    ) : ChatNotifications() {
        companion object {
            /**
             * All three fields are required, so any missing key throws NoSuchElementException.
             */
            fun from(data: Map<String, String>): BeaconChatEndedNotification {
                return BeaconChatEndedNotification(
                    action = data.getValue("twi_action"),
                    chatId = data.getValue(KEY_CHAT_ID),
                    body = data.getValue("twi_body")
                )
            }
        }
    }

    data class BeaconChatInactivityNotification(
        val action: String,
        val chatId: String,
        val body: String
    ) : ChatNotifications() {
        companion object {
            fun from(data: Map<String, String>): BeaconChatInactivityNotification {
                return BeaconChatInactivityNotification(
                    action = data.getValue("twi_action"),
                    chatId = data.getValue(KEY_CHAT_ID),
                    body = data.getValue("twi_body")
                )
            }
        }
    }

    /**
     * Payload keys that the subclasses' from functions look up in the data map.
     */
    companion object {
        val KEY_CHAT_ID = "chatId"
        val KEY_EVENT_ID = "eventId"
        val KEY_AGENT_NAME = "agentDisplayName"
        val KEY_AGENT_PHOTO_URL = "agentPhotoUrl"
    }
}
