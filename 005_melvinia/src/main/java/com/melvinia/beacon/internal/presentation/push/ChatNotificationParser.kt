package com.melvinia.beacon.internal.presentation.push

import com.melvinia.beacon.internal.presentation.push.ChatNotification.BeaconChatEndedNotification
import com.melvinia.beacon.internal.presentation.push.ChatNotification.BeaconChatInactivityNotification
import com.melvinia.beacon.internal.presentation.push.ChatNotification.BeaconChatReplyNotification
import com.melvinia.beacon.internal.presentation.push.ChatNotification.UnknownNotification

internal class ChatNotificationParser {

  fun parse(data: Map<String, String>): ChatNotification {
    // A missing twi_action falls into else like an unknown one. Known actions still throw from
    // create when a required key is absent.
    return when (data["twi_action"]) {
      "BEACON_CHAT_AGENT_REPLY" -> BeaconChatReplyNotification.create(data)
      "BEACON_CHAT_ENDED" -> BeaconChatEndedNotification.create(data)
      "BEACON_CHAT_INACTIVITY" -> BeaconChatInactivityNotification.create(data)
      else -> UnknownNotification
    }
  }
}
