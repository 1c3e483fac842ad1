/*
 * Holds a beacon's configuration as Moshi reads it from JSON, and merges local overrides into it.
 * withOverrides builds a new instance through applyLocalOverrides. That method rebuilds the
 * display and messaging sections and hands the contact form to applyLocalContactFormOverrides. The
 * receiver is left unchanged.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.FocusMode
import com.squareup.moshi.Json

internal data class BeaconConfigApi(
    @Json(name = "id")
    val id: String,
    @Json(name = "name")
    val name: String,
    @Json(name = "display")
    val display: DisplayConfigApi = defaultDisplay,
    @Json(name = "docsEnabled")
    val docsEnabled: Boolean = false,
    @Json(name = "messagingEnabled")
    val messagingEnabled: Boolean = false,
    @Json(name = "messaging")
    val messaging: MessagingConfigApi = invalidMessagingConfig,
    @Json(name = "labels")
    val labels: LabelsConfigApi = invalidLabels,
    @Json(name = "companyName")
    val companyName: String? = ""
) {
    /**
     * Evaluated once per instance, so each copy that withOverrides returns recomputes it from the
     * copied id; an id of "-1" makes it false.
     */
    val isValid: Boolean = id != "-1"

    fun withOverrides(configOverrides: BeaconConfigOverrides) =
        applyLocalOverrides(configOverrides, this)

    /**
     * Each nullable override wins only when non-null, otherwise the API value stays: an override
     * messagingEnabled of false over an API true gives false, and a null override gives true.
     * Fields not rebuilt here, such as id, name, labels and companyName, pass through copy
     * untouched.
     */
    private fun applyLocalOverrides(
        configOverrides: BeaconConfigOverrides,
        configFromApi: BeaconConfigApi
    ): BeaconConfigApi {
        val newMessagingEnabled =
            configOverrides.messagingEnabled ?: configFromApi.messagingEnabled
        val newDocsEnabled =
            configOverrides.docsEnabled ?: configFromApi.docsEnabled

        // showPoweredBy, expectedResponseTime and authType always come from the API. Focus mode
        // falls back to NEUTRAL when neither side gives one, and a null chat section becomes
        // ChatConfigApi() with every flag false.
        return configFromApi.copy(
            display = DisplayConfigApi(
                configOverrides.color ?: configFromApi.display.color,
                configFromApi.display.showPoweredBy,
                configOverrides.focusMode ?: configFromApi.display.focusMode ?: FocusMode.NEUTRAL
            ),
            docsEnabled = newDocsEnabled,
            messagingEnabled = newMessagingEnabled,
            messaging = MessagingConfigApi(
                expectedResponseTime = configFromApi.messaging.expectedResponseTime,
                authType = configFromApi.messaging.authType,
                chatEnabled = configOverrides.chatEnabled ?: configFromApi.messaging.chatEnabled,
                chat = configFromApi.messaging.chat ?: ChatConfigApi(),
                contactForm = applyLocalContactFormOverrides(
                    configOverrides.contactForm,
                    configFromApi.messaging.contactForm
                )
            )
        )
    }

    /**
     * Because the override's flags are non-null Booleans, a non-null override replaces all five
     * API flags; only a null override keeps the API values.
     */
    private fun applyLocalContactFormOverrides(
        contactFormConfigOverrides: ContactFormConfigApi?,
        contactFormConfigFromApi: ContactFormConfigApi
    ): ContactFormConfigApi {
        val showName = contactFormConfigOverrides?.showName
            ?: contactFormConfigFromApi.showName

        val showSubject = contactFormConfigOverrides?.showSubject
            ?: contactFormConfigFromApi.showSubject

        val showGetInTouch = contactFormConfigOverrides?.showGetInTouch
            ?: contactFormConfigFromApi.showGetInTouch

        return contactFormConfigFromApi.copy(
            showName = showName,
            showSubject = showSubject,
            allowAttachments = contactFormConfigOverrides?.allowAttachments
                ?: contactFormConfigFromApi.allowAttachments,
            customFieldsEnabled = contactFormConfigOverrides?.customFieldsEnabled
                ?: contactFormConfigFromApi.customFieldsEnabled,
            showGetInTouch = showGetInTouch
        )
    }
}
