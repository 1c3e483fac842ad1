/*
 * Screen states choosing the suggestions, message, or previous-messages view.
 */
package com.melvinia.beacon.internal.store

internal sealed class ConfigViewState : BeaconViewState() {
    object Suggestions : ConfigViewState()
    object Message : ConfigViewState()
    object PreviousMessages : ConfigViewState()
}
