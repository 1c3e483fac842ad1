/*
 * Closed set of screen states. Every error state logs its exception when it is built, and critical
 * errors are one kind of ErrorState.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import com.melvinia.beacon.SDKInitException
import timber.log.Timber

internal sealed interface ViewState {
    object IdleState : ViewState
    object LoadingState : ViewState
    object ContentState : ViewState
    object HiddenState : ViewState
    open class ErrorState(
        val exception: Throwable
    ) : ViewState {
        init {
            Timber.e(exception)
        }

        /**
         * StateReducerViewModel checks this to rethrow instead of showing the error.
         */
        fun isSdkInitError() = exception is SDKInitException
    }
    class CriticalErrorState(error: Throwable) : ErrorState(error)
}
