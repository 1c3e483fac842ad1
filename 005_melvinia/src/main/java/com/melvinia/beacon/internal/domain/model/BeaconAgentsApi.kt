/*
 * Wraps a list of BeaconAgent entries under one items property.
 */
package com.melvinia.beacon.internal.domain.model

internal data class BeaconAgentsApi(val items: List<BeaconAgent>)
