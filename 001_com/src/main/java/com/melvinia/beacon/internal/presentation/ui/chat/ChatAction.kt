/*
 * Defines every input the chat screen's handler can receive as one closed sealed hierarchy, so a
 * `when` over ChatAction can cover all cases without an else branch. Singleton objects stand for
 * signals that carry no data. Data classes carry their payload: user input such as text, ids, a
 * file Uri or an attachment, and data pushed in from outside such as stored events or chat state
 * updates.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.net.Uri
import com.melvinia.beacon.core.chat.model.ChatEndReasons
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEventUi

internal sealed class ChatAction {
    /**
     * Data-class actions compare by value, so two OnCreate actions with the same flag are equal.
     */
    data class OnCreate(
        val chatEnded: Boolean
    ) : ChatAction()

    object Refresh : ChatAction()

    object Retry : ChatAction()

    data class SendMessage(val message: String) : ChatAction()

    data class ResendFailedMessage(val id: String) : ChatAction()

    data class ResendFailedAttachment(val id: String) : ChatAction()

    data class ExitChatClick(val fromBack: Boolean) : ChatAction()

    data class SaveEmail(val email: String) : ChatAction()

    object Dismiss : ChatAction()

    data class OpenAttachment(val attachment: AttachmentEventUi) : ChatAction()

    data class SendSelectedAttachment(val fileUri: Uri) : ChatAction()

    object Close : ChatAction()

    object Back : ChatAction()

    object Start : ChatAction()

    /**
     * Carries a whole list of stored event rows per action, so a receiver handles events in
     * batches rather than one at a time.
     */
    data class ChatEventsReceived(val events: List<ChatEventDao.EventFull>) : ChatAction()

    data class ChatStateUpdateReceived(val update: ChatEndReasons.ChatStateUpdate) : ChatAction()
}
