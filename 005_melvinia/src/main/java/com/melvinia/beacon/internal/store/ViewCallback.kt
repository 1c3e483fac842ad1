/*
 * Splits view updates into states to render and events to react to.
 */
package com.melvinia.beacon.internal.store

internal interface ViewCallback {
    fun render(state: BeaconViewState)
    fun reactTo(event: BeaconEvent)
}
