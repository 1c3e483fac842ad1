/*
 * Search response envelope holding the hits and paging information.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconArticleSearchApi(
        val items: List<BeaconArticleSearch>,
        val paging: BeaconPaging)
