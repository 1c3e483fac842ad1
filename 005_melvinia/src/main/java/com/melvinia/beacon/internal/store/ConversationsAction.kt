/*
 * Single action asking for the messages view to be shown.
 */
package com.melvinia.beacon.internal.store

internal sealed class ConversationsAction : BeaconAction() {
    object ShowMessages : ConversationsAction()
}
