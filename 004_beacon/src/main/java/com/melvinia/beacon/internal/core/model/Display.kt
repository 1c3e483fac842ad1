/*
 * Groups display settings: a color string, a powered-by flag and a FocusMode.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.FocusMode

internal data class Display(
    val color: String,
    val showPoweredBy: Boolean,
    val focusMode: FocusMode
)
