/*
 * Describes state that carries an error and a readiness flag.
 */
package com.melvinia.beacon.internal.presentation.mvi.base;

import com.melvinia.beacon.SDKInitException;

import org.jetbrains.annotations.NotNull;

public interface ErrorState {
    @NotNull
    public abstract Throwable getError();

    public abstract boolean isReady();

    public static final class ErrorStateHelper {

        /**
         * True when the stored error is an SDKInitException, including any subclass, and false for
         * every other error.
         */
        public static boolean isSdkInitError(ErrorState errorState) {
            return errorState.getError() instanceof SDKInitException;
        }
    }
}
