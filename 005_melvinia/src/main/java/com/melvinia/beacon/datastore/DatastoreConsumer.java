/*
 * Contract for objects that are handed the shared BeaconDatastore.
 */
package com.melvinia.beacon.datastore;

import com.melvinia.beacon.BeaconDatastore;

import org.jetbrains.annotations.NotNull;

public interface DatastoreConsumer {
    void setDatastore(@NotNull BeaconDatastore datastore);
}
