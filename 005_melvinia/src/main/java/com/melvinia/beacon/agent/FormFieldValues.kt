/*
 * Holds a form's standard inputs and its custom field answers.
 */
package com.melvinia.beacon.agent

import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField

data class FormFieldValues(
    val name: String,
    val subject: String,
    val message: String,
    val email: String,
    val fields: Map<CustomField, CustomFieldValue>,
    var attachments: List<String> = ArrayList()
) {
    /**
     * Keys each answer by its field id and drops empty values, so {field 3: "", field 5: "Blue"}
     * gives {5=Blue}. If two fields share an id, the one visited later wins.
     */
    fun toCustomFieldMap(): Map<Int, String> {
        val map = mutableMapOf<Int, String>()
        fields.forEach { (field, value) ->
            if (value.value.isNotEmpty()) {
                map[field.id] = value.value
            }
        }
        return map
    }
}
