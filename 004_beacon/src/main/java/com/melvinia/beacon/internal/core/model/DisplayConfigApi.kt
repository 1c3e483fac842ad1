/*
 * Holds display settings parsed from JSON through Moshi: a color string, a powered-by flag and a
 * focus mode.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.FocusMode
import com.squareup.moshi.Json

internal data class DisplayConfigApi(
    @Json(name = "color")
    val color: String,
    @Json(name = "showPoweredBy")
    val showPoweredBy: Boolean,
    @Json(name = "focusMode")
    val focusMode: FocusMode
)
