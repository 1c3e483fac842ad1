/*
 * Search actions: one carries an explicit page number, the other only a query.
 */
package com.melvinia.beacon.internal.store

sealed class SearchAction : BeaconAction() {
    data class DoSearch(val query: String, val page: Int) : SearchAction()
    data class DoInitialSearch(val query: String) : SearchAction()
}
