package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.FocusMode

/**
 * The config used until one is loaded: an id of "-1" marks it as not valid, and every feature is
 * off.
 */
val defaultDisplay = DisplayConfigApi(color = "", showPoweredBy = false, focusMode = FocusMode.NEUTRAL)

val invalidContactFormConfig = ContactFormConfigApi(
    showName = false,
    showSubject = false,
    allowAttachments = false,
    customFieldsEnabled = false,
    showGetInTouch = false
)

val invalidMessagingConfig = MessagingConfigApi(expectedResponseTime = "")

val invalidLabels = LabelsConfigApi()

val invalidBeacon = BeaconConfigApi(id = "-1", name = "")
