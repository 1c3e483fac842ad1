/*
 * Lists the one-off commands sent to the chat screen as a closed set of singletons, plus three
 * data classes that carry an agent name, a file Uri or an upload failure.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.net.Uri
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException

/**
 * Things the view does in response to events, such as input, picker, keyboard, snacks, dialogs or
 * errors.
 */
internal sealed class ChatEffect {
    object ClearInput : ChatEffect()
    object ShowPicker : ChatEffect()
    object ShowLoading : ChatEffect()
    object HideLoading : ChatEffect()
    object HideKeyboard : ChatEffect()
    object ShowChatEndedSnack : ChatEffect()
    data class ShowAgentAssignedSnack(val agentName: String) : ChatEffect()
    object ShowEndChatDialog : ChatEffect()
    object SkipRating : ChatEffect()
    object OpenConversations : ChatEffect()
    object StartSendMessage : ChatEffect()

    data class OpenLocalFile(val uri: Uri) : ChatEffect()
    data class AttachmentUploadError(val exception: AttachmentUploadException) : ChatEffect()

    /**
     * String forms show only the class name, e.g. OpenLocalFile rather than its Uri, for every
     * subtype including the data classes.
     */
    override fun toString(): String = this::class.java.simpleName
}
