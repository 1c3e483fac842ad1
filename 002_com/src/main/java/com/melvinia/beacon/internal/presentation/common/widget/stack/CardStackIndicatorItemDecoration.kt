/*
 * Makes a RecyclerView look like a card stack: onDraw paints a divider at the top of each attached
 * child after the first, and getItemOffsets leaves room for it. Cards from the third child on lose
 * their elevation. A weak map keeps that elevation and gives it back once the card becomes the
 * first or second child.
 */
package com.melvinia.beacon.internal.presentation.common.widget.stack

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.IdRes
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import java.util.WeakHashMap
import kotlin.math.cos

internal class CardStackIndicatorItemDecoration(
    private val divider: Drawable,
    @IdRes private val cardViewId: Int? = null
) : RecyclerView.ItemDecoration() {

    companion object {
        private const val STACK_ITEM_THRESHOLD = 2
        private val COS_45 = cos(Math.toRadians(45.0))
        private const val SHADOW_MULTIPLIER = 1.15F
    }

    /**
     * Weak keys let detached CardViews be garbage-collected without explicit cleanup.
     */
    private val savedElevations = WeakHashMap<CardView, Float>()

    private fun restoreElevation(cardView: CardView) {
        savedElevations.remove(cardView)?.let { cardView.elevation = it }
    }

    private fun drawStackIndicator(
        canvas: Canvas,
        parent: RecyclerView
    ) {
        // This runs before the item-count check, so a lone top card also gets its shadow back.
        parent.getChildAt(0)?.let { first -> getCardView(first)?.let { restoreElevation(it) } }
        val adapter = parent.adapter
        if (adapter == null || adapter.itemCount < STACK_ITEM_THRESHOLD) {
            return
        }

        (1 until parent.childCount).forEach { index ->
            val child = parent.getChildAt(index)
            val cardView = getCardView(child)
            // Only the first stacked card keeps its elevation
            cardView?.let {
                // getOrPut keeps the first saved value, so a card already flattened on an earlier
                // frame never saves 0 as its elevation.
                if (index != 1) {
                    savedElevations.getOrPut(it) { it.elevation }
                    it.elevation = 0F
                } else {
                    restoreElevation(it)
                }
            }
            val offset = getCompatHorizontalOffset(cardView)
            val layoutParams = child.layoutParams as RecyclerView.LayoutParams
            val left = (child.left + layoutParams.leftMargin + offset)
            val right = (child.right - layoutParams.rightMargin - offset)
            // With divider height 4, child top 100 and no margins, the bounds run from 96 to 108.
            val top = child.top + layoutParams.topMargin - divider.intrinsicHeight
            val bottom = child.top + divider.intrinsicHeight * 2
            divider.setBounds(left.toInt(), top, right.toInt(), bottom)
            divider.draw(canvas)
        }
    }

    private fun getCompatHorizontalOffset(cardView: CardView?): Double {
        // A maxCardElevation of 4 and a radius of 8 give 4 × 1.15 + (1 − cos 45°) × 8 ≈ 6.94 per
        // side, and toInt truncates this when the bounds are set; without a card the inset is 0.
        return if (cardView != null) cardView.maxCardElevation * SHADOW_MULTIPLIER + (1 - COS_45) * cardView.radius else 0.0
    }

    private fun getCardView(view: View): CardView? {
        val foundView = cardViewId?.let { view.findViewById<View>(it) }
        return foundView as? CardView
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        drawStackIndicator(c, parent)
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        // Only half the divider height is reserved here; onDraw paints under the children, so the
        // rest of the divider sits behind the cards.
        outRect.top = divider.intrinsicHeight / 2
    }
}
