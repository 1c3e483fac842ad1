/*
 * Holds the five contact form flags read from JSON, none with a default; BeaconConfigApi also
 * takes a whole instance of it as an override.
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

data class ContactFormConfigApi(
    @Json(name = "showName")
    val showName: Boolean,
    @Json(name = "showSubject")
    val showSubject: Boolean,
    @Json(name = "allowAttachments")
    val allowAttachments: Boolean,
    @Json(name = "customFieldsEnabled")
    val customFieldsEnabled: Boolean,
    @Json(name = "showGetInTouch")
    val showGetInTouch: Boolean
)
