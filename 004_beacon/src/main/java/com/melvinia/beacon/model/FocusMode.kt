/*
 * Lists the three focus modes accepted by BeaconConfigOverrides.focusMode.
 */
package com.melvinia.beacon.model

enum class FocusMode {
    SELF_SERVICE, NEUTRAL, ASK_FIRST
}
