/*
 * Pairs a custom field's numeric id with its string value.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconCustomFieldValue(
    val id: Int,
    val value: String
)
