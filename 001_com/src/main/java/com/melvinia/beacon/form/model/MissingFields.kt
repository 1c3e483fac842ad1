/*
 * Flags which form inputs and required custom fields are missing; isNoneMissing holds only when
 * all four flags are false and the list is empty.
 */
package com.melvinia.beacon.form.model

import com.melvinia.beacon.internal.domain.model.CustomField

internal data class MissingFields(
    val nameMissing: Boolean,
    val subjectMissing: Boolean,
    val messageMissing: Boolean,
    val emailMissing: Boolean,
    val missingRequiredCustomFields: List<CustomField>
) {
    val isNoneMissing get() = !nameMissing && !subjectMissing && !messageMissing && !emailMissing && missingRequiredCustomFields.isEmpty()
}
