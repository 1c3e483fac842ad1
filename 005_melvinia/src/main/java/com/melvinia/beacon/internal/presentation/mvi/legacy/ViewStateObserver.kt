package com.melvinia.beacon.internal.presentation.mvi.legacy

/**
 * Both callbacks default to no-ops, so implementers override only what they need.
 */
interface ViewStateObserver {

  fun onState(state: ViewState) {
  }

  fun onEvent(event: LegacyEvent) {
  }
}
