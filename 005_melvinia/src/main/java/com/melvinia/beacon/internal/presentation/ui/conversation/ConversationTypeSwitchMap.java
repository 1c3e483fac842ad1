/*
 * Maps BeaconConversationType ordinals to case numbers, MESSAGE 1 and CHAT 2, for branching on
 * conversation type.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation;

import com.melvinia.beacon.internal.domain.model.BeaconConversationType;

public final class ConversationTypeSwitchMap {
    public static final int[] $SwitchMap$com$melvinia$beacon$internal$domain$model$ConversationType;

    static {
        // Sized from BeaconConversationType even though the field name says ConversationType; any
        // other constant keeps 0.
        $SwitchMap$com$melvinia$beacon$internal$domain$model$ConversationType = new int[BeaconConversationType.values().length];
        $SwitchMap$com$melvinia$beacon$internal$domain$model$ConversationType[BeaconConversationType.MESSAGE.ordinal()] = 1;
        $SwitchMap$com$melvinia$beacon$internal$domain$model$ConversationType[BeaconConversationType.CHAT.ordinal()] = 2;
    }
}
