/*
 * Contact form flags mapped by Moshi, with no defaults. The same type also carries a complete set
 * of local overrides.
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

internal data class ContactFormConfigApi(
    @Json(name = "showName") val showName: Boolean,
    @Json(name = "showSubject") val showSubject: Boolean,
    @Json(name = "allowAttachments") val allowAttachments: Boolean,
    @Json(name = "customFieldsEnabled") val customFieldsEnabled: Boolean
)
