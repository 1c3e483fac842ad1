/*
 * Models decoded chat push payloads as a closed set: one data class per recognised action, plus a
 * singleton for anything else. Each data class is built from the raw string map by its create
 * function. Callers can then handle every case with an exhaustive when.
 */
package com.melvinia.beacon.internal.presentation.push

import com.melvinia.beacon.internal.domain.model.BeaconNotification

internal sealed class ChatNotification : BeaconNotification {

  data class ChatReplyNotification(
    val action: String,
    val chatId: String,
    val eventId: String,
    val title: String?,
    val body: String,
    val agentName: String?,
    val agentPhotoUrl: String?
  ) : ChatNotification() {
    companion object {
      /**
       * getValue throws NoSuchElementException when twi_action, chatId, eventId or twi_body is
       * absent. Title, agent name and photo URL use a plain lookup and become null instead.
       */
      fun create(data: Map<String, String>): ChatReplyNotification {
        return ChatReplyNotification(
          action = data.getValue("twi_action"),
          chatId = data.getValue("chatId"),
          eventId = data.getValue("eventId"),
          title = data["twi_title"],
          body = data.getValue("twi_body"),
          agentName = data["agentDisplayName"],
          agentPhotoUrl = data["agentPhotoUrl"]
        )
      }
    }
  }

  data class ChatEndedNotification(
    val action: String,
    val chatId: String,
    val body: String
  ) : ChatNotification() {

    companion object {
      /**
       * All three fields are required, so a payload missing any of them throws rather than
       * yielding a partial notification.
       */
      fun create(data: Map<String, String>): ChatEndedNotification {
        return ChatEndedNotification(
          action = data.getValue("twi_action"),
          chatId = data.getValue("chatId"),
          body = data.getValue("twi_body")
        )
      }
    }
  }

  data class ChatInactivityNotification(
    val action: String,
    val chatId: String,
    val body: String
  ) : ChatNotification() {

    companion object {
      /**
       * Uses the same required keys as the ended case, so both fail the same way on incomplete
       * data.
       */
      fun create(data: Map<String, String>): ChatInactivityNotification {
        return ChatInactivityNotification(
          action = data.getValue("twi_action"),
          chatId = data.getValue("chatId"),
          body = data.getValue("twi_body")
        )
      }
    }
  }

  /**
   * Stateless singleton returned for a missing or unrecognised action; it carries no payload.
   */
  object UnknownNotification : ChatNotification()

}
