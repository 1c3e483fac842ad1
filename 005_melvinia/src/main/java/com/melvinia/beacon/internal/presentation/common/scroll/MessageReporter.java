/*
 * Callback that reports the last read message position along with a sender-unavailable event id.
 */
package com.melvinia.beacon.internal.presentation.common.scroll;

import org.jetbrains.annotations.NotNull;

public interface MessageReporter {

    public abstract void report(int lastReadMessagePosition, @NotNull String senderUnavailableEventId);
}
