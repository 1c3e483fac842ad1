/*
 * Draws a theme divider under each visible child of a RecyclerView, leaving out the last adapter
 * item and any item a subclass flags through shouldHideDividersForItemAt. getItemOffsets reserves
 * the divider's intrinsic height below every item except the last. onDraw then paints the divider
 * into the bottom of each child's decorated bounds. In a reversed LinearLayoutManager, position 0
 * counts as the last item, and the neighbour check looks at the previous position instead of the
 * next.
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

open class HideLastDividerVerticalItemDecoration(
  context: Context
) : RecyclerView.ItemDecoration() {

  companion object {
    private val ATTRS = intArrayOf(android.R.attr.listDivider)
  }

  /**
   * Loaded from the theme in init. Its intrinsicHeight is both the gap reserved below each item
   * and the thickness that is drawn.
   */
  var divider: Drawable

  /**
   * Setting this overwrites both startSpacing and endSpacing, so per-side values must be assigned
   * after it.
   */
  var horizontalSpacing = 0
    set(value) {
      field = value
      startSpacing = value
      endSpacing = value
    }

  /**
   * Horizontal insets applied to the divider's left and right edges inside the RecyclerView.
   */
  var startSpacing = 0
  var endSpacing = 0
  /**
   * Reused for every child on each draw so that drawing allocates no Rect.
   */
  private val mBounds = Rect()

  /**
   * Throws if the theme has no listDivider drawable, so a divider exists before any drawing.
   */
  init {
    val array = context.obtainStyledAttributes(
      ATTRS
    )
    val drawable = array.getDrawable(0)
    array.recycle()
    divider = drawable ?: throw IllegalStateException(
      "@android:attr/listDivider was not set in the theme " +
        "used for this DividerItemDecoration. Please set that " +
        "attribute all call setDrawable()"
    )
  }

  /**
   * save and restore keep the clip rect from affecting other drawing on this canvas.
   */
  private fun drawVertical(c: Canvas, parent: RecyclerView) {
    c.save()
    val left: Int
    val right: Int

    // With clipToPadding, the divider is inset by the padding and clipped to the padded area;
    // otherwise it spans the full width minus the spacing.
    if (parent.clipToPadding) {
      left = parent.paddingLeft + startSpacing
      right = parent.width - parent.paddingRight - endSpacing
      c.clipRect(
        left, parent.paddingTop, right,
        parent.height - parent.paddingBottom
      )
    } else {
      left = startSpacing
      right = parent.width - endSpacing
    }

    val childCount = parent.childCount
    val itemCount = parent.layoutManager?.itemCount

    for (i in 0 until childCount) {
      val child = parent.getChildAt(i)

      if (shouldHideDivider(child, parent)) continue

      parent.getDecoratedBoundsWithMargins(child, mBounds)
      // The decorated bounds already include the gap from getItemOffsets, so the divider fills
      // that gap from the bottom up; translationY lets it follow an animating child. Example:
      // bottom 200, translationY 0, intrinsicHeight 2 gives a divider from 198 to 200.
      val bottom = mBounds.bottom + child.translationY.roundToInt()
      val top = bottom - divider.intrinsicHeight

      divider.setBounds(left, top, right, bottom)
      divider.draw(c)
    }

    c.restore()
  }

  /**
   * A divider is hidden if the item itself is flagged, if it is the last item, or if its neighbour
   * is flagged; with no layout manager it is never hidden.
   */
  private fun shouldHideDivider(view: View, parent: RecyclerView): Boolean {
    val layoutManager = parent.layoutManager ?: return false
    val position = parent.getChildAdapterPosition(view)

    return shouldHideDividersForItemAt(position) ||
      isLastItem(view, parent) ||
      shouldHideDividerForNextItem(layoutManager, position)
  }

  private fun shouldHideDividerForNextItem(
    layoutManager: RecyclerView.LayoutManager,
    position: Int
  ): Boolean {
    val isReverseLayout = (layoutManager as? LinearLayoutManager)?.reverseLayout == true
    val itemCount = layoutManager.itemCount

    // At position 0 in a reversed layout there is no previous item, so this falls through and
    // checks position 1.
    return if (isReverseLayout && (position - 1) >= 0) {
      // if list layout is in reverse, then check if previous item should hide divider
      shouldHideDividersForItemAt(position - 1)
    } else {
      if ((position + 1) < itemCount) {
        shouldHideDividersForItemAt(position + 1)
      } else {
        false
      }
    }
  }

  /**
   * Override to hide the dividers next to the item at [position].
   */
  open fun shouldHideDividersForItemAt(@Suppress("UnusedParameter") position: Int) =
    false

  private fun isLastItem(view: View, parent: RecyclerView): Boolean {
    val adapter = parent.adapter
    val position = parent.getChildAdapterPosition(view)
    val layoutManager = parent.layoutManager

    return if (layoutManager is LinearLayoutManager &&
      layoutManager.reverseLayout
    ) {
      position == 0
    } else {
      adapter != null && position == adapter.itemCount - 1
    }
  }

  override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
    if (parent.layoutManager == null) {
      return
    }
    drawVertical(c, parent)
  }

  override fun getItemOffsets(
    outRect: Rect,
    view: View,
    parent: RecyclerView,
    state: RecyclerView.State
  ) {
    // Items whose divider is hidden only by the subclass still get the gap; only the last item
    // gets none.
    if (isLastItem(view, parent)) {
      outRect.set(0, 0, 0, 0)
    } else {
      outRect.set(
        0, 0, 0,
        divider.intrinsicHeight
      )
    }
  }
}
