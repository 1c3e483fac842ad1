/*
 * Holds the beacon configuration that Moshi maps from JSON and merges locally supplied overrides
 * into it. withOverrides passes this instance to applyLocalOverrides, which rebuilds display and
 * messaging and hands the contact form to applyLocalContactFormOverrides. A non-null override
 * wins, and null keeps the API value. The result is a new copy.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.FocusMode
import com.squareup.moshi.Json

internal data class BeaconConfigApi(

    @Json(name = "id") val id: String,

    @Json(name = "name") val name: String,

    @Json(name = "display") val display: DisplayConfigApi = defaultDisplay,

    @Json(name = "docsEnabled") val docsEnabled: Boolean = false,

    @Json(name = "messagingEnabled") val messagingEnabled: Boolean = false,

    @Json(name = "messaging") val messaging: MessagingConfigApi = invalidMessagingConfig,

    @Json(name = "labels") val labels: LabelsConfigApi = invalidLabels,

    @Json(name = "companyName") val companyName: String? = "",

    @Json(name = "docs") val docsConfig: DocsConfigApi
) {

    /**
     * False only when id is exactly the string "-1"; it is computed once, at construction, from
     * id.
     */
    val isValid: Boolean = "-1" != id

    private fun applyLocalOverrides(
        configOverrides: BeaconConfigOverrides,
        configFromApi: BeaconConfigApi
    ): BeaconConfigApi {

        val messagingEnabled =
            configOverrides.messagingEnabled ?: configFromApi.messagingEnabled
        val docsEnabled = configOverrides.docsEnabled ?: configFromApi.docsEnabled

        val color = configOverrides.color ?: configFromApi.display.color
        // showPoweredBy has no override, so it always comes from the API.
        val showPoweredBy = configFromApi.display.showPoweredBy
        // Example: a null override with an API focus mode set gives the API mode; if neither
        // yields a value, NEUTRAL is used.
        val focusMode = configOverrides.focusMode
            ?: configFromApi.display.focusMode
            ?: FocusMode.NEUTRAL

        val display = DisplayConfigApi(
            color = color,
            showPoweredBy = showPoweredBy,
            focusMode = focusMode
        )

        // Response time and auth type cannot be overridden locally.
        val expectedResponseTime = configFromApi.messaging.expectedResponseTime
        val authType = configFromApi.messaging.authType
        val chat = configOverrides.chatEnabled ?: configFromApi.messaging.chatEnabled
        val contactForm = applyLocalContactFormOverrides(
            configOverrides.contactForm,
            configFromApi.messaging.contactForm
        )

        // A missing chat block becomes ChatConfigApi(), with every flag false.
        val chatConfig: ChatConfigApi = configFromApi.messaging.chat ?: ChatConfigApi()

        val messaging = MessagingConfigApi(
            expectedResponseTime = expectedResponseTime,
            authType = authType,
            chatEnabled = chat,
            chat = chatConfig,
            contactForm = contactForm
        )

        // copy keeps id, name, labels, companyName and docsConfig from the API unchanged.
        return configFromApi.copy(
            display = display,
            docsEnabled = docsEnabled,
            messagingEnabled = messagingEnabled,
            messaging = messaging
        )
    }

    /**
     * Merges each flag on its own: a null overrides object keeps every API value. For example, an
     * override showName=true over an API value of false gives true.
     */
    private fun applyLocalContactFormOverrides(
        contactFormConfigOverrides: ContactFormConfigApi?,
        contactFormConfigFromApi: ContactFormConfigApi
    ): ContactFormConfigApi = contactFormConfigFromApi.copy(
        showName = contactFormConfigOverrides?.showName ?: contactFormConfigFromApi.showName,
        showSubject = contactFormConfigOverrides?.showSubject ?: contactFormConfigFromApi.showSubject,
        allowAttachments = contactFormConfigOverrides?.allowAttachments
            ?: contactFormConfigFromApi.allowAttachments,
        customFieldsEnabled = contactFormConfigOverrides?.customFieldsEnabled
            ?: contactFormConfigFromApi.customFieldsEnabled
    )

    fun withOverrides(configOverrides: BeaconConfigOverrides) =
        applyLocalOverrides(configOverrides, this)
}
