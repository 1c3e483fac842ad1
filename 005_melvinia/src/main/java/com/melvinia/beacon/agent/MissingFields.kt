/*
 * Records which parts of a form are missing and reports whether any are.
 */
package com.melvinia.beacon.agent

import com.melvinia.beacon.internal.domain.model.CustomField

data class MissingFields(
    val nameMissing: Boolean,
    val subjectMissing: Boolean,
    val messageMissing: Boolean,
    val emailMissing: Boolean,
    val missingRequiredCustomFields: List<CustomField>
) {
    /**
     * True only when all four flags are false and no required custom field is listed.
     */
    fun isEmpty(): Boolean = !nameMissing &&
            !subjectMissing &&
            !messageMissing &&
            !emailMissing &&
            missingRequiredCustomFields.isEmpty()
}
