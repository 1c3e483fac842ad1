/*
 * Three choices passed to BeaconApi.getConfig to select the fetch approach.
 */
package com.melvinia.beacon.api;

public enum FetchStrategy {
    CACHE,
    REMOTE_ONLY,
    DEFAULT
}
