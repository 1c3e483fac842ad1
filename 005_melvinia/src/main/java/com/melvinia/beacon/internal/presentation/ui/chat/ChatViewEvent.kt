/*
 * Names every input the chat screen's logic can receive as one sealed hierarchy, so a when over it
 * must cover each case. The inputs range from taps and typing to chat state updates and stored
 * event lists. Unlike ChatEffect, it keeps the default toString, so the data subtypes print their
 * fields.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.net.Uri
import com.melvinia.beacon.chat.domain.ChatStateManager
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatMediaUi

internal sealed class ChatViewEvent {
    /**
     * Carries whether the chat had already ended when the screen was created.
     */
    data class OnCreate(val chatEnded: Boolean) : ChatViewEvent()
    data class SendMessage(val message: String) : ChatViewEvent()
    data class SendSelectedAttachment(val fileUri: Uri) : ChatViewEvent()
    data class ResendFailedMessage(val id: String) : ChatViewEvent()
    data class ExitChatClick(val fromBack: Boolean) : ChatViewEvent()
    data class OpenAttachment(val attachment: ChatMediaUi) : ChatViewEvent()
    data class ResendFailedAttachment(val id: String) : ChatViewEvent()
    data class SaveEmail(val email: String) : ChatViewEvent()
    /**
     * Wraps a ChatStateManager.ChatState update so outside state changes come in through the same
     * event path as user input.
     */
    data class ChatStateUpdateReceived(val update: ChatStateManager.ChatState) : ChatViewEvent()
    /**
     * Carries a whole list of stored events at once, which may be empty, rather than one event per
     * item.
     */
    data class ChatEventsReceived(val events: List<ChatEventDao.EventFull>) : ChatViewEvent()
    object StartChat : ChatViewEvent()
    object OpenEmailForm : ChatViewEvent()
    object ShowAttachmentPicker : ChatViewEvent()
    object RetryConnection : ChatViewEvent()
    object ClearInput : ChatViewEvent()
    object DismissKeyboard : ChatViewEvent()
    object StartTyping : ChatViewEvent()
    object StopTyping : ChatViewEvent()
    /**
     * The rating panel was closed, rated or skipped.
     */
    object RequestEndChat : ChatViewEvent()
    /**
     * "End chat" picked in the end-chat sheet.
     */
    object EndChat : ChatViewEvent()
    /**
     * "Minimize chat" picked in the end-chat sheet: the screen closes and the chat goes on.
     */
    object HideChat : ChatViewEvent()
}
