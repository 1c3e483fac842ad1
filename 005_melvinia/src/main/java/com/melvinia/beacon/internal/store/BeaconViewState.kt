/*
 * Base screen states that feature-specific state families extend, with errors carrying their
 * cause.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.SDKInitException

internal sealed class BeaconViewState {
    object Idle : BeaconViewState()
    object Loading : BeaconViewState()
    object Empty : BeaconViewState()
    open class Error(val exception: Throwable) : BeaconViewState() {
        /**
         * Only an SDKInitException cause returns true; every other error returns false.
         */
        fun shouldReThrow() = exception is SDKInitException
    }
}
