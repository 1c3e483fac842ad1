/*
 * Wraps the list of custom fields returned as one response body.
 */
package com.melvinia.beacon.internal.domain.model

data class BeaconCustomFieldApi(
    val items: List<BeaconCustomField>
)
