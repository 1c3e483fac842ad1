/*
 * Accepts only the chat reply action when it carries RemoteInput text. It starts Koin from the
 * application context before resolving its dependencies. The work runs on an IO coroutine, and the
 * goAsync result is finished on every path so the broadcast is released.
 */
package com.melvinia.beacon.internal.presentation.push.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.melvinia.beacon.chat.init.ChatMessageSender
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.di.koin.KoinHolder
import com.melvinia.beacon.notification.ChatNotifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.get
import timber.log.Timber

/**
 * Receives the reply typed into a chat notification: sends it as a chat message, then adds it to
 * the notification.
 */
internal class ChatNotificationReplyReceiver : BroadcastReceiver(), KoinComponentHolder {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ChatNotifier.ACTION_CHAT_REPLY) return
        val message = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(KEY_REPLY)
            ?.toString()
            ?: return
        // When the extra is missing this is 0, and the notification update then targets id 0.
        val notificationId = intent.getIntExtra(ChatNotifier.EXTRA_NOTIFICATION_ID, 0)

        // Must run before the get() calls below, or they would have no Koin instance to resolve
        // from.
        KoinHolder.start(context.applicationContext)
        val chatMessageSender: ChatMessageSender = get()
        val chatNotifier: ChatNotifier = get()

        // The broadcast stays alive until the message is sent.
        val pendingResult = goAsync()
        // The notification is updated only after sendMessage returns. If sending throws, the
        // update is skipped and the error is only logged.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                chatMessageSender.sendMessage(message)
                chatNotifier.updateWithMessage(notificationId, message)
            } catch (e: Exception) {
                Timber.e(e, "Could not send the chat reply from the notification")
            } finally {
                // finish() runs on every path, including failure. Without it the broadcast would
                // be held until the system times it out.
                pendingResult.finish()
            }
        }
    }

    companion object {
        const val KEY_REPLY = "com.melvinia.beacon.ui.NOTIFICATION_KEY_REPLY"
    }
}
