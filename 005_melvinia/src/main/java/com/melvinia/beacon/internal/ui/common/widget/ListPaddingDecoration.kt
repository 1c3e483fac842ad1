/*
 * Adds vertical spacing around RecyclerView items: half of a shared margin above and below each
 * item, with separate outer margins for the first and last item.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView

class ListPaddingDecoration(
    context: Context,
    @DimenRes itemVerticalMargin: Int,
    @DimenRes firstItemTopMargin: Int,
    @DimenRes lastItemBottomMargin: Int
) : RecyclerView.ItemDecoration() {

    /**
     * Dimension resources are resolved to pixels once, at construction.
     */
    private val marginPx = context.resources.getDimensionPixelSize(itemVerticalMargin)
    private val firstItemTopMarginPx = context.resources.getDimensionPixelSize(firstItemTopMargin)
    private val lastItemBottomMarginPx = context.resources.getDimensionPixelSize(lastItemBottomMargin)

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val itemPosition = parent.getChildAdapterPosition(view)
        if (itemPosition == RecyclerView.NO_POSITION) {
            return
        }

        // With a 16px margin, each item gets 8px above and below, giving neighbours a 16px gap.
        outRect.top = marginPx / 2
        outRect.bottom = marginPx / 2

        if (itemPosition == 0) {
            outRect.top = firstItemTopMarginPx
        }

        // With no adapter the comparison is against null and fails; a single item takes both outer
        // margins.
        if (itemPosition == parent.adapter?.itemCount?.minus(1)) {
            outRect.bottom = lastItemBottomMarginPx
        }
    }
}
