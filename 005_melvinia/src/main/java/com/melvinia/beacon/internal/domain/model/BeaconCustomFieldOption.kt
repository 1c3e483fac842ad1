/*
 * One entry in a custom field's options list, pairing an id with its label.
 */
package com.melvinia.beacon.internal.domain.model

data class BeaconCustomFieldOption(
    val id: Int,
    val label: String
)
