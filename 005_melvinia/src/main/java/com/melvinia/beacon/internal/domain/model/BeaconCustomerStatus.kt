/*
 * Customer status values, where customerExists is true for both CREATED and UPDATED.
 */
package com.melvinia.beacon.internal.domain.model

internal enum class BeaconCustomerStatus {
    CREATED,
    UPDATED,
    NOT_CREATED;

    fun customerExists() = this != NOT_CREATED
}
