package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.invalidBeacon
import timber.log.Timber

/**
 * This callback is evaluated when an SDK upgrade is detected.
 * It replaces the stored Beacon config with an invalid one.
 */
internal class DropConfigSdkUpgradeCallback : SdkUpgradeCallback {

    override fun onUpgrade(datastore: BeaconDatastore) {
        Timber.d("Dropping current Beacon config")
        // The stored config is overwritten with invalidBeacon, so no config saved before the
        // upgrade is kept.
        datastore.setConfig(invalidBeacon)
    }
}
