/*
 * Messaging settings read by Moshi that nest the chat and contact form configs; only
 * expectedResponseTime has no default.
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

data class MessagingConfigApi(
    @Json(name = "expectedResponseTime") val expectedResponseTime: String,
    @Json(name = "authType") val authType: BeaconAuthType = BeaconAuthType.basic,
    @Json(name = "chatEnabled") val chatEnabled: Boolean = false,
    @Json(name = "chat") val chat: ChatConfigApi = ChatConfigApi(),
    @Json(name = "contactForm") val contactForm: ContactFormConfigApi = invalidContactFormConfig
)
