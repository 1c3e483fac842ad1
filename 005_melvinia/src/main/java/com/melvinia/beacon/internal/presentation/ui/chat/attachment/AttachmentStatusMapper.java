/*
 * Holds a shared lookup table indexed by ChatAttachmentStatus ordinal, letting callers branch on
 * an attachment status through a plain int array.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment;

import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus;

public final class AttachmentStatusMapper {
    public static final int[] $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatAttachmentStatus;

    static {
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatAttachmentStatus = new int[ChatAttachmentStatus.values().length];
        // Only Downloading gets a nonzero entry (1); every other status keeps the array default 0.
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatAttachmentStatus[ChatAttachmentStatus.Downloading.ordinal()] = 1;
    }
}
