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

    // The elevation each card had before it was zeroed, put back once it is the top card again
    private val savedElevations = WeakHashMap<CardView, Float>()

    private fun restoreElevation(cardView: CardView) {
        savedElevations.remove(cardView)?.let { cardView.elevation = it }
    }

    private fun drawStackIndicator(canvas: Canvas, parent: RecyclerView) {
        parent.getChildAt(0)?.let { first -> getCardView(first)?.let { restoreElevation(it) } }
        val adapter = parent.adapter
        if ((adapter?.itemCount ?: 0) < STACK_ITEM_THRESHOLD)
            return

        // Since this is the "stack indicator" we skip the first item.

        // We also only want to apply the CardView elevation on the top card.
        val newIndex = 1
        val childCount = parent.childCount

        // Child 0 never gets an indicator. Child 1 keeps its card elevation, and children from
        // index 2 on have it set to zero.
        for (index in newIndex until childCount) {
            val child = parent.getChildAt(index)
            val cardView = getCardView(child)
            if (cardView != null && index != newIndex) {
                // We only want to apply the CardView elevation on the top card.
                savedElevations.getOrPut(cardView) { cardView.elevation }
                cardView.elevation = 0F
            } else if (cardView != null) {
                restoreElevation(cardView)
            }

            val horizontalPushout = getCompatHorizontalOffset(cardView)
            val params = child.layoutParams as RecyclerView.LayoutParams

            val left = child.left + params.leftMargin + horizontalPushout
            val right = child.right - params.rightMargin - horizontalPushout
            // The strip runs from one divider height above the child's top margin to two divider
            // heights below its top. For example, height 8, top 100 and margin 0 give 92 to 116.
            val top = child.top + params.topMargin - divider.intrinsicHeight
            val bottom = child.top + divider.intrinsicHeight * 2

            divider.setBounds(left.toInt(), top, right.toInt(), bottom)
            divider.draw(canvas)
        }
    }

    private fun getCompatHorizontalOffset(cardView: CardView?): Double {
        cardView ?: return 0.0

        // Compute the horizontal offset based on the cardView radius (rounded corners)
        // and cardView elevation.
        return (1 - COS_45) * cardView.radius + cardView.maxCardElevation * SHADOW_MULTIPLIER
    }

    private fun getCardView(view: View): CardView? {
        // Without a card id no CardView is found, so there is no inset and no elevation change.
        val cardViewId = this.cardViewId ?: return null
        return (view.findViewById<View>(cardViewId) as? CardView)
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
        // Integer division, so a divider height of 7 gives a top offset of 3.
        outRect.top = divider.intrinsicHeight / 2
    }

    companion object {
        // Ignore stack indicator decoration if there's only 1 item to show.
        private const val STACK_ITEM_THRESHOLD = 2

        private val COS_45 = cos(Math.toRadians(45.0))

        private const val SHADOW_MULTIPLIER = 1.15F
    }
}
