/*
 * Handles a notification's inline-reply broadcast by reading the typed text from the RemoteInput
 * results and sending it to the conversation on the CommonPool. It then reposts the notification
 * under the same id with a "replied" message.
 */
package com.melvinia.beacon.internal.fcm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.app.RemoteInput
import com.melvinia.beacon.internal.common.BeaconComponent
import com.melvinia.beacon.internal.domain.conversation.reply.ConversationReplySender
import com.melvinia.beacon.ui.R
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

class BeaconPushReplyReceiver : BroadcastReceiver() {

    /**
     * Assigned in onReceive only when the action matches, before the coroutine reads it.
     */
    private lateinit var service: ConversationReplySender

    override fun onReceive(context: Context, intent: Intent) {
        if (ReplyKeys.replyAction() == intent.action) {
            service = BeaconComponent.get(context).replySender()

            val replyText = extractReplyText(intent)
            // Falls back to 0 when the extra is absent.
            val notificationId = intent.getIntExtra("android.intent.extra.NOTIFICATION_ID", 0)
            val conversationId = intent.getStringExtra(ReplyKeys.conversationIdKey())
            val channelId = context.getString(R.string.hs_beacon_notification_channel_id)

            launch(UI) {
                // Send the reply off the main thread, then confirm it in the notification
                async(CommonPool) {
                    service.sendReply(
                        conversationId,
                        replyText.toString(),
                        emptyList()
                    )
                }.await()

                // Built only after await returns, so if sendReply throws, no confirmation is
                // posted.
                val builder =
                    NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.hs_beacon_ic_notification)
                        .setContentText(context.getString(R.string.hs_beacon_notification_replied))
                val notification = builder.build()
                // Reusing the incoming id replaces the existing notification instead of adding a
                // second one.
                NotificationManagerCompat.from(context).notify(notificationId, notification)
            }
        }
    }

    /**
     * Returns null when the intent has no RemoteInput results or no text under the reply key.
     */
    private fun extractReplyText(intent: Intent): CharSequence? {
        return RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(ReplyKeys.replyTextKey())
    }
}
