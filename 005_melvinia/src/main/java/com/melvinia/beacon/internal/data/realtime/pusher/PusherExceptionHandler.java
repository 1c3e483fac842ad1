/*
 * Catches exceptions that escape coroutines running with this handler in their context and logs
 * each one through Timber at error level with the throwable attached. It does not rethrow, so the
 * failure ends at the log entry.
 */
package com.melvinia.beacon.internal.data.realtime.pusher;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

/**
 * Handles exceptions produced by the pusher service
 */
public final class PusherExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    /**
     * Coroutines find an exception handler by CoroutineExceptionHandler's key, so a different key
     * here keeps this element from acting as the handler.
     */
    public PusherExceptionHandler(CoroutineContext.Key<?> key) {
        super(key);
    }

    @Override
    public void handleException(@NotNull CoroutineContext context, @NotNull Throwable exception) {
        Timber.e(exception, "PusherService CoroutineExceptionHandler Caught " + exception);
    }
}
