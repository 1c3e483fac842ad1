package com.melvinia.beacon.internal.ui.common.widget.customfields

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.model.BeaconCustomField

/**
 * Contract for custom field widgets. Call bind first, then bind values and errors.
 */
interface BeaconCustomFieldView {

    fun bind(field: BeaconCustomField)
    fun bindValue(customFieldValue: BeaconCustomFieldValue)
    fun bindError(errorMessage: String)

    fun getFieldAndValuePair(): Pair<BeaconCustomField, BeaconCustomFieldValue>

}
