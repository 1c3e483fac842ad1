/*
 * Requests to load the beacon configuration, either plain or with a signature.
 */
package com.melvinia.beacon.internal.store

internal sealed class ConfigAction : BeaconAction() {
    object GetBeacon : ConfigAction()
    data class GetSecureBeacon(val signature: String) : ConfigAction()
}
