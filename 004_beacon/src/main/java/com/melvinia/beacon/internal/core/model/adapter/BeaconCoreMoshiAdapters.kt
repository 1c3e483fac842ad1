/*
 * Holds a single fixed list of the focus-mode and suggested-article adapter instances, which get
 * returns.
 */
package com.melvinia.beacon.internal.core.model.adapter

object BeaconCoreMoshiAdapters {
    private val beaconCoreMoshiAdapters: List<Any> =
        listOf(
            BeaconFocusModeArticleAdapter(),
            BeaconSuggestedArticleAdapter()
        )

    fun get(): List<Any> = beaconCoreMoshiAdapters
}
