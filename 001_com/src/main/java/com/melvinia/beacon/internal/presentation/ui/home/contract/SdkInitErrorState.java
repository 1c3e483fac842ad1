/*
 * Error state contract for the home screen that can tell whether its error came from SDK
 * initialization.
 */
package com.melvinia.beacon.internal.presentation.ui.home.contract;

import com.melvinia.beacon.SDKInitException;
import com.melvinia.common.mvi.ErrorState;

import org.jetbrains.annotations.NotNull;

public interface SdkInitErrorState extends ErrorState {

    public final class Helpers {

        public static boolean isSdkInitError(@NotNull SdkInitErrorState state) {
            // Subclasses of SDKInitException also match, while any other Throwable gives false.
            return state.getError() instanceof SDKInitException;
        }
    }
}
