package com.melvinia.beacon.ui

/**
 * Called by [BeaconEventLifecycleHandler] when the first Beacon screen is created.
 */
interface BeaconOnOpenedListener {
    fun onOpened()
}
