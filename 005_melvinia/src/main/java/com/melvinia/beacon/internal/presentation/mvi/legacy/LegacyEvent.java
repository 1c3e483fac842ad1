/*
 * Marker type for events emitted by legacy view models. NoEvent is a stateless singleton meaning
 * no event.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy;

public interface LegacyEvent {

    public static final class NoEvent implements LegacyEvent {
        /**
         * Created once in the static block, so every use shares this single instance.
         */
        public static final com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyEvent.NoEvent INSTANCE;

        private NoEvent() {}


        static {

            final NoEvent noEvent = new NoEvent();
            INSTANCE = noEvent;
        }
    }
}
