/*
 * Picks the ChatNotification subtype from the payload's twi_action value and leaves building it to
 * that subtype's create function.
 */
package com.melvinia.beacon.internal.presentation.push

import com.melvinia.beacon.internal.presentation.push.ChatNotification.ChatEndedNotification
import com.melvinia.beacon.internal.presentation.push.ChatNotification.ChatInactivityNotification
import com.melvinia.beacon.internal.presentation.push.ChatNotification.ChatReplyNotification
import com.melvinia.beacon.internal.presentation.push.ChatNotification.UnknownNotification

internal class ChatNotificationParser {

  fun parse(data: Map<String, String>): ChatNotification {
    // A missing twi_action gives null and falls to UnknownNotification. A known action with
    // missing required keys throws from create.
    return when (data["twi_action"]) {
      "BEACON_CHAT_AGENT_REPLY" -> ChatReplyNotification.create(data)
      "BEACON_CHAT_ENDED" -> ChatEndedNotification.create(data)
      "BEACON_CHAT_INACTIVITY" -> ChatInactivityNotification.create(data)
      else -> UnknownNotification
    }
  }
}
