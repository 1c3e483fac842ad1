/*
 * Holds the current page, total pages, page size and item count, with no checks between them.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconPaging(
  val page: Int,
  val pages: Int,
  val pageSize: Int,
  val count: Int
)
