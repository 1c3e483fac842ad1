/*
 * Builds a custom field value from zero and an empty string.
 */
package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue

internal fun emptyCustomFieldValue() = BeaconCustomFieldValue(0, "")
