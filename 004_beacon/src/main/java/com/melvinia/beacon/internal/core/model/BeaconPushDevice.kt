/*
 * Wraps a single device id string as a one-field value type.
 */
package com.melvinia.beacon.internal.core.model

internal data class BeaconPushDevice(val deviceId: String)
