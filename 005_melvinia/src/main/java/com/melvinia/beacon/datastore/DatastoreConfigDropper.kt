package com.melvinia.beacon.datastore

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.invalidBeacon
import timber.log.Timber

/**
 * A [DatastoreConsumer] that always drops the current config by using
 * setRawConfig with the invalidBeacon config.
 */
class DatastoreConfigDropper : DatastoreConsumer {
    /**
     * Every call discards the stored config, so rawConfig returns invalidBeacon until a new config
     * is set.
     */
    override fun setDatastore(datastore: BeaconDatastore) {
        Timber.d("Dropping current Beacon config")
        datastore.setRawConfig(invalidBeacon)
    }
}
