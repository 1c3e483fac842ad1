/*
 * Single-method callback contract that hands a BeaconDatastore to its implementer.
 */
package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.BeaconDatastore

internal interface SdkUpgradeCallback {
    fun onUpgrade(datastore: BeaconDatastore)
}
