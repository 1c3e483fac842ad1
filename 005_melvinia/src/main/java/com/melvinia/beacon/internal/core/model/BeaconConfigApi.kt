/*
 * Holds a beacon configuration read through Moshi; fields missing from the JSON take the defaults
 * declared here. withOverrides passes this instance to applyLocalOverrides, which calls
 * applyLocalContactFormOverrides for the contact form. In every merge a non-null local override
 * wins and a null one keeps the API value. The merged result is a copy, so the receiver is left
 * unchanged.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.FocusMode
import com.squareup.moshi.Json

data class BeaconConfigApi(
    @Json(name = "id") val id: String,
    @Json(name = "name") val name: String,
    @Json(name = "display") val display: DisplayConfigApi = defaultDisplay,
    @Json(name = "docsEnabled") val docsEnabled: Boolean = false,
    @Json(name = "messagingEnabled") val messagingEnabled: Boolean = false,
    @Json(name = "messaging") val messaging: MessagingConfigApi = invalidMessagingConfig,
    @Json(name = "labels") val labels: LabelsConfigApi = invalidLabels,
    @Json(name = "companyName") val companyName: String? = ""
) {
    // An id of "-1" marks a config that could not be loaded
    val isValid: Boolean = id != "-1"

    /**
     * Only messaging and docs switches, display colour and focus mode, chat switch and
     * contact-form flags can be overridden. Every other field is carried over from configFromApi.
     */
    private fun applyLocalOverrides(
        configOverrides: BeaconConfigOverrides,
        configFromApi: BeaconConfigApi
    ): BeaconConfigApi {
        val messagingEnabled =
            configOverrides.messagingEnabled ?: configFromApi.messagingEnabled

        val docsEnabled =
            configOverrides.docsEnabled ?: configFromApi.docsEnabled

        val display =
            with(configFromApi.display) {
                DisplayConfigApi(
                    color = configOverrides.color ?: color,
                    showPoweredBy = showPoweredBy,
                    focusMode = configOverrides.focusMode ?: focusMode ?: FocusMode.NEUTRAL
                )
            }

        val messaging =
            with(configFromApi.messaging) {
                MessagingConfigApi(
                    expectedResponseTime = expectedResponseTime,
                    authType = authType,
                    chatEnabled = configOverrides.chatEnabled ?: chatEnabled,
                    chat = chat ?: ChatConfigApi(),
                    contactForm = applyLocalContactFormOverrides(
                        contactFormConfigOverrides = configOverrides.contactForm,
                        contactFormConfigFromApi = contactForm
                    )
                )
            }

        // copy keeps id, name, labels and companyName from the API. Because copy goes through the
        // constructor, isValid is recomputed from the kept id.
        return configFromApi.copy(
            display = display,
            docsEnabled = docsEnabled,
            messagingEnabled = messagingEnabled,
            messaging = messaging
        )
    }

    private fun applyLocalContactFormOverrides(
        contactFormConfigOverrides: ContactFormConfigApi?,
        contactFormConfigFromApi: ContactFormConfigApi
    ): ContactFormConfigApi =
        with(contactFormConfigOverrides) {
            // When the whole overrides object is null, each flag comes from the API. Otherwise
            // each flag falls back on its own, so an override setting only showName leaves the
            // other four flags as the API sent them.
            val showName = this?.showName ?: contactFormConfigFromApi.showName
            val showSubject = this?.showSubject ?: contactFormConfigFromApi.showSubject
            val showGetInTouch = this?.showGetInTouch ?: contactFormConfigFromApi.showGetInTouch
            val allowAttachments =
                this?.allowAttachments ?: contactFormConfigFromApi.allowAttachments
            val customFieldsEnabled =
                this?.customFieldsEnabled ?: contactFormConfigFromApi.customFieldsEnabled
            // Copying the API contact form keeps any of its fields not listed below.
            contactFormConfigFromApi.copy(
                showName = showName,
                showSubject = showSubject,
                allowAttachments = allowAttachments,
                customFieldsEnabled = customFieldsEnabled,
                showGetInTouch = showGetInTouch
            )
        }

    fun withOverrides(configOverrides: BeaconConfigOverrides): BeaconConfigApi {
        return applyLocalOverrides(configOverrides, this)
    }
}
