package com.melvinia.beacon.internal.presentation.common.scroll

import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.presentation.extensions.views.showOrHide

/**
 * Shows [shadowView] while the scrolled content continues below the visible area, and hides it
 * once the end is reached. Works for a RecyclerView (as a scroll listener) and for a
 * NestedScrollView (as its scroll change listener).
 */
internal class ShadowScrollListener(
    private val shadowView: View
) : RecyclerView.OnScrollListener(), NestedScrollView.OnScrollChangeListener {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        updateShadow(recyclerView)
    }

    override fun onScrollChange(
        v: NestedScrollView,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        updateShadow(v)
    }

    private fun updateShadow(scrollingView: View) {
        shadowView.showOrHide(scrollingView.canScrollVertically(SCROLL_DOWN))
    }

    private companion object {
        const val SCROLL_DOWN = 1
    }
}
