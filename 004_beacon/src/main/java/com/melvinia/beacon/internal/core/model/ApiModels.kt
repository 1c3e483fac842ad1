package com.melvinia.beacon.internal.core.model

internal fun invalidBeaconContactForm() = BeaconContactForm(
    showName = false,
    showSubject = false,
    allowAttachments = false,
    customFieldsEnabled = false,
    showGetInTouch = false
)

internal fun invalidBeaconMessaging() = BeaconMessaging(
    expectedResponseTime = "invalid",
    authType = BeaconAuthType.basic,
    chatEnabled = false,
    contactForm = invalidBeaconContactForm()
)

internal fun invalidBeaconLabels() = BeaconLabels(
    searchLabel = "invalid",
    noResultsLabel = "invalid"
)

/**
 * An id of "-1" marks this placeholder; every feature flag is false.
 */
internal fun invalidBeacon() = BeaconConfig(
    id = "-1",
    name = "invalid",
    docsEnabled = false,
    messagingEnabled = false,
    messaging = invalidBeaconMessaging(),
    labels = invalidBeaconLabels()
)

/**
 * Empty lists and maps instead of nulls, with the same "-1" id marker.
 */
internal fun invalidArticle() = BeaconArticle(
    id = "-1",
    url = "invalid",
    text = "invalid",
    related = listOf(),
    name = "invalid",
    linkedArticleIds = mapOf()
)
