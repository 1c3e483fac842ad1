package com.melvinia.beacon.internal.presentation.extensions.views

import com.google.android.material.appbar.AppBarLayout

internal fun AppBarLayout.collapse() {
    // The second argument animates the collapse.
    setExpanded(false, true)
}

internal fun AppBarLayout.expand() {
    setExpanded(true, true)
}
