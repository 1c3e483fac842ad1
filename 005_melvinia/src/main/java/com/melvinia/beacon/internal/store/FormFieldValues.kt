/*
 * Immutable snapshot of entered form values; custom field values are keyed by their field, so each
 * field holds one value.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomFieldValue

data class FormFieldValues(
    val name: String,
    val subject: String,
    val message: String,
    val fields: Map<BeaconCustomField, BeaconCustomFieldValue>,
    val attachments: List<String>,
)
