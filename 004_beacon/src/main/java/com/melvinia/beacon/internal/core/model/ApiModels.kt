package com.melvinia.beacon.internal.core.model

internal fun invalidBeaconContactForm() = BeaconContactForm(
    allowAttachment = false,
    requireSubject = false,
    askForEmail = false,
    askForName = false,
    allowSubject = false
)

internal fun invalidBeaconMessaging() = BeaconMessaging(
    beaconId = "-1",
    authType = BeaconAuthType.basic,
    showHistory = false,
    form = invalidBeaconContactForm()
)

internal fun invalidBeaconLabels() = BeaconLabels(
    searchLabel = "invalid",
    noResultsLabel = "invalid"
)

/**
 * A beaconId of "-1" marks this placeholder; every feature flag is false, and messaging uses the
 * same placeholder id.
 */
internal fun invalidBeacon() = BeaconConfig(
    beaconId = "-1",
    beaconName = "invalid",
    answerBotEnabled = false,
    unreadMessagesEnabled = false,
    messaging = invalidBeaconMessaging(),
    labels = invalidBeaconLabels()
)

/**
 * Empty lists and maps instead of nulls, with the same "-1" beaconId marker.
 */
internal fun invalidArticle() = BeaconArticle(
    beaconId = "-1",
    id = "invalid",
    text = "invalid",
    keywords = listOf(),
    name = "invalid",
    links = mapOf()
)
