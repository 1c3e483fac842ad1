package com.melvinia.beacon.ui

/**
 * Called by [BeaconEventLifecycleHandler] when the last Beacon screen is destroyed.
 */
interface BeaconOnClosedListener {
    fun onClosed()
}
