/*
 * Factory helpers for empty forms and overrides; colorOnlyBeaconConfigOverrides sets only color
 * and leaves every other override null.
 */
package com.melvinia.beacon.model

fun emptyPreFilledForm(): PreFilledForm = PreFilledForm()
val EMPTY_PREFILLED_FORM = PreFilledForm()
fun emptyBeaconConfigOverrides(): BeaconConfigOverrides = BeaconConfigOverrides()
fun colorOnlyBeaconConfigOverrides(overrideColor: String): BeaconConfigOverrides {
    return BeaconConfigOverrides(null, null, null, null, overrideColor)
}
