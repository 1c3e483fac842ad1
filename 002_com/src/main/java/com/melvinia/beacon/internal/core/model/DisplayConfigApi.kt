/*
 * Display settings mapped by Moshi. When overrides are applied, a new instance is built from the
 * merged values.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.FocusMode
import com.squareup.moshi.Json

internal data class DisplayConfigApi(
    @Json(name = "color") val color: String,
    @Json(name = "showPoweredBy") val showPoweredBy: Boolean,
    @Json(name = "focusMode") val focusMode: FocusMode
)
