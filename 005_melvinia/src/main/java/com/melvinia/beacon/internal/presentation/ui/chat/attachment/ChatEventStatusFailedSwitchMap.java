/*
 * Holds an int table indexed by ChatEventStatus ordinal in which only FAILED is marked.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment;

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus;

public final class ChatEventStatusFailedSwitchMap {
    public static final int[] $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventStatus;

    static {
        // One slot per constant, filled at class load; FAILED reads 1 and every other status reads
        // the default 0.
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventStatus = new int[ChatEventStatus.values().length];
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventStatus[ChatEventStatus.FAILED.ordinal()] = 1;
    }
}
