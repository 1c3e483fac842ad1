package com.melvinia.beacon.internal.core.model

/**
 * How the user is authenticated: basic sends the device id, secure the signature given to
 * BeaconActivity.openInSecureMode. Names are as the config's JSON gives them.
 */
enum class BeaconAuthType {
    basic,
    secure
}
