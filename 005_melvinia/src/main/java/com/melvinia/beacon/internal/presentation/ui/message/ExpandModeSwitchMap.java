/*
 * Maps SendMessageActivity.AppBarOffsetListener.OffsetState ordinals to case numbers for branching
 * on the app bar's expand state: EXPANDED 1, IDLE 2, COLLAPSED 3.
 */
package com.melvinia.beacon.internal.presentation.ui.message;

public final class ExpandModeSwitchMap {
    public static final int[] $SwitchMap$com$melvinia$beacon$internal$presentation$ui$message$SendMessageActivity$ExpandHandler$ExpandMode;

    static {
        // The field is named after ExpandHandler.ExpandMode, but the size and indices come from
        // OffsetState; any OffsetState constant not listed keeps 0.
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$message$SendMessageActivity$ExpandHandler$ExpandMode = new int[SendMessageActivity.AppBarOffsetListener.OffsetState.values().length];
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$message$SendMessageActivity$ExpandHandler$ExpandMode[SendMessageActivity.AppBarOffsetListener.OffsetState.EXPANDED.ordinal()] = 1;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$message$SendMessageActivity$ExpandHandler$ExpandMode[SendMessageActivity.AppBarOffsetListener.OffsetState.IDLE.ordinal()] = 2;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$message$SendMessageActivity$ExpandHandler$ExpandMode[SendMessageActivity.AppBarOffsetListener.OffsetState.COLLAPSED.ordinal()] = 3;
    }
}
