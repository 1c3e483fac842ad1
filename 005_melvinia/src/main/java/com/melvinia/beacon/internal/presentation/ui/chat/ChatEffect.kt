package com.melvinia.beacon.internal.presentation.ui.chat

import android.net.Uri
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException

/**
 * Things the view does in response to events, such as scrolling, picker, keyboard or errors.
 */
internal sealed class ChatEffect {
    object ScrollToBottom : ChatEffect()
    object ShowSendFailed : ChatEffect()
    object FinishChat : ChatEffect()
    object ShowRetry : ChatEffect()
    object ShowEmptyState : ChatEffect()
    object ShowPicker : ChatEffect()
    object ShowLoading : ChatEffect()
    object ShowKeyboard : ChatEffect()
    object HideKeyboard : ChatEffect()

    data class OpenLocalFile(val uri: Uri) : ChatEffect()
    data class AttachmentUploadError(val exception: AttachmentUploadException) : ChatEffect()

    /**
     * Objects log by simple name; data subclasses still generate their own toString.
     */
    override fun toString(): String = this::class.java.simpleName
}
