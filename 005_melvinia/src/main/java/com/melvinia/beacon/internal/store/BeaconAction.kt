/*
 * The root of a closed hierarchy of actions, which declares no members.
 */
package com.melvinia.beacon.internal.store

internal sealed class BeaconAction
