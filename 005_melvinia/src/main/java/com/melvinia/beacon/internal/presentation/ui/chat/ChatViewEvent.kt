package com.melvinia.beacon.internal.presentation.ui.chat

import android.net.Uri
import com.melvinia.beacon.chat.domain.ChatStateManager
import com.melvinia.beacon.internal.data.local.db.ChatEventDao

/**
 * Covers both user actions and updates pushed into the view: chat state and stored events.
 */
internal sealed class ChatViewEvent {
    data class OnCreate(val chatEnded: Boolean) : ChatViewEvent()
    data class SendMessage(val message: String) : ChatViewEvent()
    data class SendSelectedAttachment(val fileUri: Uri) : ChatViewEvent()
    /**
     * id names the failed message to send again.
     */
    data class ResendFailedMessage(val id: String) : ChatViewEvent()
    /**
     * fromBack tells a back press apart from an explicit exit click.
     */
    data class ExitChatClick(val fromBack: Boolean) : ChatViewEvent()
    data class OpenAttachment(val attachment: ChatItem.ChatMediaUi) : ChatViewEvent()
    data class ResendFailedAttachment(val id: String) : ChatViewEvent()
    data class SaveEmail(val email: String) : ChatViewEvent()
    data class ChatStateUpdateReceived(val update: ChatStateManager.ChatState) : ChatViewEvent()
    data class ChatEventsReceived(val events: List<ChatEventDao.EventFull>) : ChatViewEvent()
    object StartChat : ChatViewEvent()
    object OpenEmailForm : ChatViewEvent()
    object ShowAttachmentPicker : ChatViewEvent()
    object RetryConnection : ChatViewEvent()
    object ClearInput : ChatViewEvent()
    object DismissKeyboard : ChatViewEvent()
}
