package com.melvinia.beacon.internal.presentation.common

/**
 * The theme colours, all derived from one primary colour. Only page can be set here; pageSize
 * and totalPages are read-only. pageSize is the primary (toolbar) colour, page the toolbar
 * text/icon colour and totalPages the status bar colour; the other members read them under the
 * names the screens use.
 */
interface PageState {
    val page: Int

    val pageSize: Int

    val totalPages: Int

    fun setPage(page: Int)

    val primaryColor: Int
        get() = pageSize

    fun primaryColor(): Int = pageSize

    val iconColor: Int
        get() = page

    fun titleTextColor(): Int = page

    fun statusBarColor(): Int = totalPages
}
