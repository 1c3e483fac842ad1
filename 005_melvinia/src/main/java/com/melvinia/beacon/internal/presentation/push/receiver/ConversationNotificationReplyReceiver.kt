/*
 * Handles the reply action of a conversation notification. It reads the typed text from the
 * RemoteInput results, sends it through SendReplyUseCase on the IO dispatcher, and adds the
 * message to the notification only when the result is ReplyState.Sent. goAsync keeps the broadcast
 * open until that coroutine ends.
 */
package com.melvinia.beacon.internal.presentation.push.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.melvinia.beacon.conversation.results.SendReplyUseCase
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.di.koin.KoinHolder
import com.melvinia.beacon.internal.presentation.ui.reply.ReplyState
import com.melvinia.beacon.notification.ConversationNotifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.get
import timber.log.Timber

/**
 * Receives the reply typed into a conversation notification: posts it to the conversation, then
 * adds it to the notification.
 */
internal class ConversationNotificationReplyReceiver : BroadcastReceiver(), KoinComponentHolder {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ConversationNotifier.ACTION_REPLY) return
        // If the intent carries no RemoteInput results, or no text under the reply key, the
        // broadcast ends and nothing is sent.
        val message = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(ChatNotificationReplyReceiver.KEY_REPLY)
            ?.toString()
            ?: return
        val conversationId = intent.getStringExtra(ConversationNotifier.EXTRA_CONVERSATION_ID) ?: return
        // A missing extra gives notification id 0.
        val notificationId = intent.getIntExtra(ConversationNotifier.EXTRA_NOTIFICATION_ID, 0)

        // This runs before the get() calls below, which resolve their objects through Koin.
        KoinHolder.start(context.applicationContext)
        val sendReplyUseCase: SendReplyUseCase = get()
        val conversationNotifier: ConversationNotifier = get()

        // The broadcast stays alive until the reply is posted.
        val pendingResult = goAsync()
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val result = sendReplyUseCase.sendReply(conversationId, message, emptyList())
                if (result is ReplyState.Sent) {
                    conversationNotifier.updateWithMessage(notificationId, conversationId, message)
                } else {
                    Timber.w("Could not send the reply from the notification: $result")
                }
            } finally {
                // This sits in finally, so a throwing send or update still finishes the broadcast.
                pendingResult.finish()
            }
        }
    }
}
