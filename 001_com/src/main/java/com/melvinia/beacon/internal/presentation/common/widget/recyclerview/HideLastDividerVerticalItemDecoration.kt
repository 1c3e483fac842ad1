/*
 * Draws a divider under each vertical RecyclerView item, inset by startSpacing and endSpacing,
 * while getItemOffsets reserves the divider's height below every item except the last. The divider
 * comes from the theme's listDivider at construction, which fails if it is unset. A subclass can
 * suppress dividers around chosen adapter positions through shouldHideDividersForItemAt. A divider
 * is also skipped when the item is last or when the neighbouring item below it is suppressed.
 * Reversed LinearLayoutManagers are taken into account when finding the last and next items.
 */
package com.melvinia.beacon.internal.presentation.common.widget.recyclerview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

/**
 * A divider offsetDecoration to draw a divider for each element of
 * a vertically oriented recycler view.
 */
internal open class HideLastDividerVerticalItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    /**
     * Reused for every child in drawVertical so that no Rect is allocated per frame.
     */
    private val mBounds = Rect()

    /**
     * Drawable to use for lines. Defaults to
     * android.R.attr.listDivider
     */
    var divider: Drawable

    /**
     * Sets both start and end spacing. Setting startSpacing or endSpacing afterwards overrides one
     * side, and setting this again overwrites both.
     */
    var horizontalSpacing = 0
        set(value) {
            field = value
            startSpacing = value
            endSpacing = value
        }

    var startSpacing = 0

    var endSpacing = 0

    /**
     * Subclasses should override this method and hide (<b>not</b> draw)
     * dividers preceding and following the provided [position] index in the
     * adapter.
     */
    open fun shouldHideDividersForItemAt(position: Int): Boolean {
        return false
    }

    /**
     * Draws horizontal dividers from startSpacing to endSpacing
     * after each child except in the following cases:
     *  * after the last child.
     *  * after a child whose own or following item has its dividers hidden.
     */
    private fun drawVertical(canvas: Canvas, parent: RecyclerView) {
        canvas.save()
        val left: Int
        val right: Int
        // With padding clipping, the divider spans the padded area minus the spacing. Example:
        // width 400, padding 16 on each side and spacing 8 give left 24 and right 376. The canvas
        // is also clipped so dividers do not draw into the padding.
        if (parent.clipToPadding) {
            left = parent.paddingLeft + startSpacing
            right = parent.width - parent.paddingRight - endSpacing
            canvas.clipRect(
                left,
                parent.paddingTop, right,
                parent.height - parent.paddingBottom
            )
        } else {
            left = 0 + startSpacing
            right = parent.width - endSpacing
        }
        val childCount = parent.childCount
        val itemCount = parent.layoutManager?.itemCount ?: 0

        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            if (!shouldHideDivider(child, parent)) {
                parent.getDecoratedBoundsWithMargins(child, mBounds)
                // Uses the bounds including decorations and margins, plus translationY, so the
                // divider follows items while they animate. Its top is set one divider height
                // above that bottom, which places it inside the space getItemOffsets reserved.
                val bottom = mBounds.bottom + child.translationY.roundToInt()
                val top = bottom - divider.intrinsicHeight
                divider.setBounds(left, top, right, bottom)
                divider.draw(canvas)
            }
        }
        // Undoes the clipRect from the padded branch so later drawing on the canvas is not
        // clipped.
        canvas.restore()
    }

    private fun shouldHideDivider(child: View, parent: RecyclerView): Boolean {
        val layoutManager = parent.layoutManager ?: return false
        val adapterPosition = parent.getChildAdapterPosition(child)
        return (shouldHideDividersForItemAt(adapterPosition)
                || isLastItem(child, parent)
                || shouldHideDividerForNextItem(layoutManager, adapterPosition))
    }

    private fun shouldHideDividerForNextItem(
        layoutManager: RecyclerView.LayoutManager,
        position: Int
    ): Boolean {
        // In a reversed LinearLayoutManager the item below is at the previous adapter position.
        // Example: position 3 checks 4 normally and 2 when reversed.
        val isReverse = layoutManager is LinearLayoutManager && layoutManager.reverseLayout
        val itemCount = layoutManager.itemCount
        val prevPosition = position - 1
        val nextPosition = position + 1
        return when {
            isReverse && prevPosition >= 0 -> shouldHideDividersForItemAt(prevPosition)
            nextPosition < itemCount -> shouldHideDividersForItemAt(nextPosition)
            else -> false
        }
    }

    private fun isLastItem(child: View, parent: RecyclerView): Boolean {
        val adapter = parent.adapter
        val adapterPosition = parent.getChildAdapterPosition(child)
        val layoutManager = parent.layoutManager

        // When reversed, adapter position 0 is the last item. Otherwise the last item is at
        // itemCount - 1, and with no adapter nothing counts as last.
        return if (layoutManager is LinearLayoutManager
            && layoutManager.reverseLayout
        ) {
            adapterPosition == 0
        } else {
            adapter != null && adapterPosition == adapter.itemCount - 1
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.layoutManager == null) {
            return
        }
        drawVertical(c, parent)
    }

    override fun getItemOffsets(
        outRect: Rect, view: View, parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // The last item gets no bottom offset, to match drawVertical never drawing a divider under
        // it. Every other item gets the divider's intrinsic height, even if its divider is later
        // suppressed.
        if (isLastItem(view, parent)) {
            outRect.set(0, 0, 0, 0)
        } else {
            outRect.set(0, 0, 0, divider.intrinsicHeight)
        }
    }

    companion object {
        private val ATTRS = intArrayOf(
            android.R.attr.listDivider
        )
    }

    init {
        val styledAttributes = context.obtainStyledAttributes(ATTRS)
        val drawable = styledAttributes.getDrawable(0)
        // The typed array is recycled before the null check, so it is released even when error
        // throws.
        styledAttributes.recycle()
        divider = drawable
            ?: error("@android:attr/listDivider was not set in the theme used for this DividerItemDecoration. Please set that attribute all call setDrawable()")
    }
}
