/*
 * Two tables are filled once when the class loads, each indexed by enum ordinal. They give every
 * listed EventType or EventAction constant a fixed case number. Code that switches on these enums
 * can branch on those numbers, which do not change if the enum constants are reordered.
 */
package com.melvinia.beacon.internal.data.realtime;

/**
 * Maps enum ordinals of EventType and EventAction to switch case indexes.
 */
public final class EventSwitchMaps {
    public static final int[] $SwitchMap$com$melvinia$beacon$internal$data$realtime$EventType;
    public static final int[] $SwitchMap$com$melvinia$beacon$internal$data$realtime$EventAction;

    static {
        // The array is sized from values().length, so every ordinal has a slot. Here nine
        // EventType constants get 1 through 9, and any unlisted constant keeps the default 0.
        $SwitchMap$com$melvinia$beacon$internal$data$realtime$EventType = new int[EventType.values().length];
        $SwitchMap$com$melvinia$beacon$internal$data$realtime$EventType[EventType.MESSAGE_ADDED.ordinal()] = 1;
        $SwitchMap$com$melvinia$beacon$internal$data$realtime$EventType[EventType.MESSAGE_UPDATED.ordinal()] = 2;
        $SwitchMap$com$melvinia$beacon$internal$data$realtime$EventType[EventType.AGENT_JOINED.ordinal()] = 3;
        $SwitchMap$com$melvinia$beacon$internal$data$realtime$EventType[EventType.CHAT_ENDED.ordinal()] = 4;
        $SwitchMap$com$melvinia$beacon$internal$data$realtime$EventType[EventType.CHAT_ENDED_INACTIVE.ordinal()] = 5;
        $SwitchMap$com$melvinia$beacon$internal$data$realtime$EventType[EventType.EVENT_ADDED.ordinal()] = 6;
        $SwitchMap$com$melvinia$beacon$internal$data$realtime$EventType[EventType.CUSTOMER_INACTIVE.ordinal()] = 7;
        $SwitchMap$com$melvinia$beacon$internal$data$realtime$EventType[EventType.USER_TYPING.ordinal()] = 8;
        $SwitchMap$com$melvinia$beacon$internal$data$realtime$EventType[EventType.USER_STOPPED_TYPING.ordinal()] = 9;
        // Only AGENT_DISCONNECTED gets a number, 1. Every other EventAction ordinal reads 0, which
        // no case number uses.
        $SwitchMap$com$melvinia$beacon$internal$data$realtime$EventAction = new int[EventAction.values().length];
        $SwitchMap$com$melvinia$beacon$internal$data$realtime$EventAction[EventAction.AGENT_DISCONNECTED.ordinal()] = 1;
    }
}
