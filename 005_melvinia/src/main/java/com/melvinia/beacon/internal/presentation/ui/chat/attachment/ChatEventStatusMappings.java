/*
 * Holds a lookup table from ChatEventStatus ordinal to a case number, marking only the failed
 * status.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment;

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus;

public final class ChatEventStatusMappings {
    public static final int[] $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventStatus;

    static {
        // Every slot starts at 0; the single assignment below sets FAILED's slot to 1.
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventStatus = new int[ChatEventStatus.values().length];
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventStatus[ChatEventStatus.FAILED.ordinal()] = 1;
    }
}
