package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.core.model.CustomFieldValue

/**
 * The value of a custom field that was left empty.
 */
internal val emptyCustomFieldValue = CustomFieldValue(0, "")
