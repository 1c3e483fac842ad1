/*
 * Holds what a user entered into a form, including custom field values and attachment names, and
 * derives from the custom fields a map of field id to non-empty text.
 */
package com.melvinia.beacon.form.model

import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField

internal data class FormFieldValues(
    val name: String,
    val subject: String,
    val message: String,
    val email: String,
    val fields: Map<CustomField, CustomFieldValue>,
    var attachments: List<String> = mutableListOf()
) {
    // Non-empty custom field values keyed by field id, rebuilt on every access
    val fieldValuesById: Map<Int, String>
        get() {
            val values = mutableMapOf<Int, String>()
            fields
                .entries
                .forEach { entry ->
                    if (entry.value.value.isNotEmpty()) {
                        // If two custom fields share an id, the entry met later in iteration order
                        // overwrites the earlier one.
                        values[entry.key.id] = entry.value.value
                    }
                }

            return values
        }
}
