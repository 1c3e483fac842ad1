/*
 * Callbacks for rendering states and handling events; both do nothing by default.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

interface ViewStateObserver {

  fun renderState(state: ViewState) {
  }

  fun handleEvent(event: LegacyEvent) {
  }
}
