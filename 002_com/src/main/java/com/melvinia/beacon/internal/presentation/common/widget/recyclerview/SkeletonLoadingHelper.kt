/*
 * Swaps a RecyclerView between the placeholder SkeletonAdapter and the adapter it held when this
 * helper was built, and schedules a layout animation on each swap. The RecyclerView must already
 * have an adapter at construction, or the constructor throws.
 */
package com.melvinia.beacon.internal.presentation.common.widget.recyclerview

import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.ui.R

internal class SkeletonLoadingHelper(private val recyclerView: RecyclerView) {

  private val skeletonAdapter = SkeletonAdapter()

  private val originalAdapter: RecyclerView.Adapter<*> = recyclerView.adapter
    ?: throw IllegalArgumentException(
      "recyclerView.adapter cannot be null when using the SkeletonLoadingHelper"
    )

  /**
   * Captured at construction so that the first hide restores the list's own animation.
   */
  private val originalLayoutAnimationController: LayoutAnimationController? =
    recyclerView.layoutAnimation

  private val skeletonLayoutAnimation: LayoutAnimationController by lazy {
    AnimationUtils.loadLayoutAnimation(
      recyclerView.context, R.anim.hs_beacon_skeleton_layout_animation_fade_in
    )
  }

  private var firstRun = true
  var isShowing = false
    private set

  private fun apply(
    adapter: RecyclerView.Adapter<*>,
    layoutAnimation: LayoutAnimationController?
  ) {
    recyclerView.adapter = adapter
    recyclerView.layoutAnimation = layoutAnimation
    // Runs the animation on the next layout after the adapter swap.
    recyclerView.scheduleLayoutAnimation()
  }

  fun show() {
    isShowing = true
    apply(skeletonAdapter, skeletonLayoutAnimation)
  }

  fun hide() {
    // Only the first hide restores the original animation. Every later hide uses the skeleton
    // fade-in.
    apply(originalAdapter, if (firstRun) {
      firstRun = false
      originalLayoutAnimationController
    } else {
      skeletonLayoutAnimation
    })
    isShowing = false
  }
}
