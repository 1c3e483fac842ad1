/*
 * Switches a RecyclerView between a skeleton placeholder adapter and the adapter it held when this
 * helper was created, so an adapter must be set beforehand. show puts in the skeleton adapter with
 * a fade-in layout animation. hide puts back the original adapter. On its first call hide uses the
 * list's original layout animation, and on later calls it reuses the skeleton fade-in.
 */
package com.melvinia.beacon.internal.presentation.common.widget.recyclerview

import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.ui.R

internal class SkeletonLoadingHelper(
    private val recyclerView: RecyclerView
) {
    private val skeletonAdapter = SkeletonAdapter()
    private val originalAdapter = requireNotNull(recyclerView.adapter) {
        "recyclerView.adapter cannot be null when using the SkeletonLoadingHelper"
    }
    private val originalLayoutAnimationController = recyclerView.layoutAnimation
    /**
     * Loaded on first use, so the animation resource is read only once show or a second hide needs
     * it.
     */
    private val skeletonLayoutAnimation by lazy {
        AnimationUtils.loadLayoutAnimation(recyclerView.context, R.anim.hs_beacon_skeleton_layout_animation_fade_in)
    }
    private var firstRun = true

    private fun apply(
        adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>,
        layoutAnimation: LayoutAnimationController?
    ) {
        recyclerView.apply {
            setAdapter(adapter)
            this.layoutAnimation = layoutAnimation
            // Setting the animation alone does not run it. Scheduling makes it play on the next
            // layout of the new adapter's items.
            scheduleLayoutAnimation()
        }
    }

    fun show() {
        apply(skeletonAdapter, skeletonLayoutAnimation)
    }

    fun hide() {
        val animation = if (firstRun) {
            firstRun = false
            originalLayoutAnimationController
        } else {
            skeletonLayoutAnimation
        }

        apply(originalAdapter, animation)
    }
}
