/*
 * Declares the closed set of one-off outputs the chat screen can emit: payload-free signals as
 * objects, plus data classes that carry a local file Uri or an upload exception.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.net.Uri
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException

internal sealed class ChatEffect {
    /**
     * Objects print just their simple name, such as "Show". The override isn't final, so the data
     * classes still generate their own toString with their fields.
     */
    override fun toString(): String = this::class.java.simpleName

    object Show : ChatEffect()

    object Hide : ChatEffect()

    object Finish : ChatEffect()

    object Dismissed : ChatEffect()

    object Navigate : ChatEffect()

    object Scroll : ChatEffect()

    object Clear : ChatEffect()

    object Reset : ChatEffect()

    data class OpenLocalFile(val uri: Uri) : ChatEffect()

    data class AttachmentUploadError(val exception: AttachmentUploadException) : ChatEffect()

    object Idle : ChatEffect()
}
