/*
 * Collapses or expands an app bar, both with animation enabled.
 */
package com.melvinia.beacon.internal.presentation.extensions.view

import com.google.android.material.appbar.AppBarLayout

internal fun AppBarLayout.collapse() {
    this.setExpanded(false, true)
}

internal fun AppBarLayout.expand() {
    this.setExpanded(true, true)
}
