/*
 * A single table, filled at class load, maps Pusher ConnectionState ordinals to case numbers.
 * CONNECTED is 1, DISCONNECTED is 2, and every other state stays at the default 0.
 */
package com.melvinia.beacon.internal.data.realtime.pusher;

import com.pusher.client.connection.ConnectionState;

/**
 * Maps Pusher connection state ordinals to switch case indexes.
 */
public final class ConnectionStateSwitchMap {
    public static final int[] $SwitchMap$com$pusher$client$connection$ConnectionState;

    static {
        $SwitchMap$com$pusher$client$connection$ConnectionState = new int[ConnectionState.values().length];
        $SwitchMap$com$pusher$client$connection$ConnectionState[ConnectionState.CONNECTED.ordinal()] = 1;
        $SwitchMap$com$pusher$client$connection$ConnectionState[ConnectionState.DISCONNECTED.ordinal()] = 2;
    }
}
