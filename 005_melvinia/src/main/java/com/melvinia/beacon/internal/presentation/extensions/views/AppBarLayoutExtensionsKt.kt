package com.melvinia.beacon.internal.presentation.extensions.views

import com.google.android.material.appbar.AppBarLayout
import com.melvinia.beacon.ui.R

internal fun AppBarLayout.collapse() {
    // The second argument animates the collapse.
    setExpanded(false, true)
}

internal fun AppBarLayout.expand() {
    setExpanded(true, true)
}

/**
 * Stops the bar from scrolling (collapsing or expanding with the content) by clearing the scroll
 * flags of its first child; unlockAppBarScroll puts the flags back.
 */
internal fun AppBarLayout.lockAppBarScroll() {
    val child = getChildAt(0) ?: return
    val params = child.layoutParams as AppBarLayout.LayoutParams
    if (params.scrollFlags != 0) {
        child.setTag(R.id.hs_beacon_app_bar_scroll_flags, params.scrollFlags)
        params.scrollFlags = 0
        child.layoutParams = params
    }
}

internal fun AppBarLayout.unlockAppBarScroll() {
    val child = getChildAt(0) ?: return
    val savedFlags = child.getTag(R.id.hs_beacon_app_bar_scroll_flags) as? Int ?: return
    val params = child.layoutParams as AppBarLayout.LayoutParams
    params.scrollFlags = savedFlags
    child.layoutParams = params
}
