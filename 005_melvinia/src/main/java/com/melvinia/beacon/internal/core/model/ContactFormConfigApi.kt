/*
 * Contact form flags mapped from JSON by Moshi; unlike the chat flags, none has a default, so each
 * must be supplied.
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

data class ContactFormConfigApi(
    @Json(name = "showName") val showName: Boolean,
    @Json(name = "showSubject") val showSubject: Boolean,
    @Json(name = "allowAttachments") val allowAttachments: Boolean,
    @Json(name = "customFieldsEnabled") val customFieldsEnabled: Boolean,
    @Json(name = "showGetInTouch") val showGetInTouch: Boolean
)
