package com.melvinia.beacon.internal.presentation.ui.chat.header;

/**
 * Maps each ChatHeaderState ordinal to a case number from 1 to 5. Lookup goes through ordinal()
 * when the class loads, so reordering the enum keeps the results, and a new constant maps to 0.
 */
public final class ChatHeaderStateSwitchMap {
    public static final int[] $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$header$ChatHeaderState;

    static {
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$header$ChatHeaderState = new int[ChatHeaderState.values().length];
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$header$ChatHeaderState[ChatHeaderState.INITIAL.ordinal()] = 1;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$header$ChatHeaderState[ChatHeaderState.AGENTS.ordinal()] = 2;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$header$ChatHeaderState[ChatHeaderState.AGENT_LEFT.ordinal()] = 3;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$header$ChatHeaderState[ChatHeaderState.AGENT_ASSIGNED.ordinal()] = 4;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$header$ChatHeaderState[ChatHeaderState.ENDED.ordinal()] = 5;
    }
}
