/*
 * Holds a single BeaconCustomerStatus value inside a data class.
 */
package com.melvinia.beacon.internal.domain.model

internal data class BeaconCustomerStatusApi(val status: BeaconCustomerStatus)
