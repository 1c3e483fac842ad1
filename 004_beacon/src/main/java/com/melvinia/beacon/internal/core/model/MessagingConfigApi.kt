/*
 * Carries messaging settings parsed from JSON through Moshi. Only the expected response time has
 * no default; the auth type, chat flag, chat config and contact form each declare a fallback
 * value.
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

internal data class MessagingConfigApi(
    @Json(name = "expectedResponseTime")
    val expectedResponseTime: String,
    @Json(name = "authType")
    val authType: BeaconAuthType = BeaconAuthType.basic,
    @Json(name = "chatEnabled")
    val chatEnabled: Boolean = false,
    @Json(name = "chat")
    val chat: ChatConfigApi = ChatConfigApi(),
    @Json(name = "contactForm")
    val contactForm: ContactFormConfigApi = invalidContactFormConfig
)
