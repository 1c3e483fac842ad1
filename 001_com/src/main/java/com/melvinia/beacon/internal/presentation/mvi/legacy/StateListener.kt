/*
 * Listener for states and events whose defaults ignore both.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

internal interface StateListener {
    // default listener noops
    fun onState(state: ViewState) = Unit
    fun onEvent(event: ViewEvent) = Unit
}
