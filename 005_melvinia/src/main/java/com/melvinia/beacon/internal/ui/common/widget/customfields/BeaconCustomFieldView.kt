/*
 * Common contract for custom field widgets: bind a field, then set its value or an error, and read
 * back the field with its current value.
 */
package com.melvinia.beacon.internal.presentation.common.widget.customfields

import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField

interface BeaconCustomFieldView {

    fun bind(field: CustomField)
    fun bindValue(customFieldValue: CustomFieldValue)
    fun bindError(errorMessage: String)

    fun getFieldAndValuePair(): Pair<CustomField, CustomFieldValue>

}
