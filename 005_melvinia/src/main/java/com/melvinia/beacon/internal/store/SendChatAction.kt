/*
 * Actions for the send-chat flow; the initial action is the only one.
 */
package com.melvinia.beacon.internal.store

internal sealed class SendChatAction : BeaconAction() {
    object InitialAction : SendChatAction()
}
