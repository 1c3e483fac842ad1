/*
 * Appearance settings from JSON: color stays a raw string, while focusMode maps to FocusMode.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.FocusMode
import com.squareup.moshi.Json

data class DisplayConfigApi(
    @Json(name = "color") val color: String,
    @Json(name = "showPoweredBy") val showPoweredBy: Boolean,
    @Json(name = "focusMode") val focusMode: FocusMode
)
