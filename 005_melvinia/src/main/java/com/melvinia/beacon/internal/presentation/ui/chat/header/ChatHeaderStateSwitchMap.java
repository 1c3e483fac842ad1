/*
 * Maps ChatHeaderStateType ordinals to case numbers for branching on the chat header state:
 * INITIAL 1, AGENTS 2, AGENT_LEFT 3, AGENT_ASSIGNED 4, ENDED 5.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header;

public final class ChatHeaderStateSwitchMap {
    public static final int[] $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$header$ChatHeaderState;

    static {
        // The field name says ChatHeaderState, but both the size and every index come from
        // ChatHeaderStateType; any of its constants not listed below reads 0.
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$header$ChatHeaderState = new int[ChatHeaderStateType.values().length];
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$header$ChatHeaderState[ChatHeaderStateType.INITIAL.ordinal()] = 1;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$header$ChatHeaderState[ChatHeaderStateType.AGENTS.ordinal()] = 2;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$header$ChatHeaderState[ChatHeaderStateType.AGENT_LEFT.ordinal()] = 3;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$header$ChatHeaderState[ChatHeaderStateType.AGENT_ASSIGNED.ordinal()] = 4;
        $SwitchMap$com$melvinia$beacon$internal$presentation$ui$chat$header$ChatHeaderState[ChatHeaderStateType.ENDED.ordinal()] = 5;
    }
}
