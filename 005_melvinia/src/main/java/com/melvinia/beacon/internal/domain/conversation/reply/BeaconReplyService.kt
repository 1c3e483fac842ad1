/*
 * Sends a reply message with attachment strings to a conversation by passing it straight to
 * RemoteApiClient, whose IOException reaches the caller. The companion builds the shared instance
 * from a client.
 */
package com.melvinia.beacon.internal.domain.conversation.reply

import com.melvinia.beacon.internal.SingletonHolder
import com.melvinia.beacon.internal.api.RemoteApiClient
import java.io.IOException

internal class BeaconReplyService(val apiClient: RemoteApiClient) {

  @Throws(IOException::class)
  suspend fun sendReply(conversationId: String,
                        message: String,
                        attachments: List<String>
  ) {
    return apiClient.sendReply(conversationId, message, attachments)
  }

  companion object : SingletonHolder<BeaconReplyService, RemoteApiClient>(::BeaconReplyService)
}
