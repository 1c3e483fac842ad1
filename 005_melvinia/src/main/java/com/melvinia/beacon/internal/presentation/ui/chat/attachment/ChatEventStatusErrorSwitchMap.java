/*
 * Holds an int table indexed by ChatEventStatus ordinal that singles out the failed status for
 * branching.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment;

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus;

public final class ChatEventStatusErrorSwitchMap {
    public static final int[] $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventStatus;

    static {
        // Sized from values().length so each constant has a slot; FAILED alone becomes 1, the rest
        // stay 0.
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventStatus = new int[ChatEventStatus.values().length];
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventStatus[ChatEventStatus.FAILED.ordinal()] = 1;
    }
}
