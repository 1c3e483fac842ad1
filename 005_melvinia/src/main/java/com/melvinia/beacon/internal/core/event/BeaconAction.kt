/*
 * Declares the only view action for fetching a beacon: a signature plus a screen selector that has
 * a default when omitted.
 */
package com.melvinia.beacon.internal.core.event

import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction

sealed class BeaconAction : ViewAction {
    data class GetBeacon(
        val signature: String,
        val screenSelector: BeaconScreenSelector = BeaconScreenSelector.default()
    ) : BeaconAction()
}
