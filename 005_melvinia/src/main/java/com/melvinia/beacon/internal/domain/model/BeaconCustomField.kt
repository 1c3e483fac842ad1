/*
 * Describes one custom form field (its type, whether it is required, and its options) and checks
 * whether a prefilled value exists for it.
 */
package com.melvinia.beacon.internal.domain.model

data class BeaconCustomField(
    val id: Int,
    val required: Boolean,
    var hidden: Boolean = false,
    val type: BeaconCustomFieldType,
    val name: String,
    val options: List<BeaconCustomFieldOption>?
) {
    /**
     * True only when the map holds a non-null, non-blank value under this field's id.
     */
    fun isValidPrefilledValue(prefilledCustomFieldValues: Map<Int, String>) =
        prefilledCustomFieldValues.containsKey(id) &&
            prefilledCustomFieldValues[id].isNullOrBlank().not()
}
