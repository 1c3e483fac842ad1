/*
 * Records which required inputs are missing and derives one overall validity result from them.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.model.BeaconCustomField

/**
 * Wrapper class to hold required fields that are missing.
 */
data class MissingFields(
    val nameMissing: Boolean,
    val subjectMissing: Boolean,
    val messageMissing: Boolean,
    val missingRequiredCustomFields: List<BeaconCustomField>,
) {
    /**
     * True only when all three flags are false and no required custom field is listed.
     */
    fun isValidForm(): Boolean {
        return !nameMissing && !subjectMissing && !messageMissing &&
            missingRequiredCustomFields.isEmpty()
    }
}
