/*
 * Groups a form's name, subject and message with its custom field values keyed by field and its
 * attachment strings.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomFieldValue

data class FormFields(
    val name: String,
    val subject: String,
    val message: String,
    val fields: MutableMap<BeaconCustomField, BeaconCustomFieldValue>,
    val attachments: List<String>
)
