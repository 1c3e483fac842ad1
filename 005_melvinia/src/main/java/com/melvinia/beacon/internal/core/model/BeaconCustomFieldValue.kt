/*
 * Pairs a custom field's integer id with its string value.
 */
package com.melvinia.beacon.internal.core.model

internal data class BeaconCustomFieldValue(val id: Int, val value: String)
