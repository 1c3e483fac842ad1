/*
 * Swaps a RecyclerView between a skeleton placeholder adapter and the real adapter, replaying a
 * layout animation on each swap. show puts the placeholders in with a fade-in. hide restores the
 * real adapter, sliding items up from the bottom only on its first call. The firstRun flag is the
 * only state kept between calls.
 */
package com.melvinia.beacon.internal.ui.common.widget.recyclerview

import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.ui.R

internal class SkeletonLoadingHelper(
    private val recyclerView: RecyclerView,
    private val actualAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>
) {

    /**
     * Created once and reattached on every show.
     */
    private val skeletonAdapter = SkeletonAdapter()

    private var firstRun = true

    fun show() {
        recyclerView.adapter = skeletonAdapter

        recyclerView.layoutAnimation =
            AnimationUtils.loadLayoutAnimation(
                recyclerView.context,
                R.anim.hs_beacon_layout_animation_fade_in
            )
        // Queues the animation for the next layout pass; setting layoutAnimation alone does not
        // start it.
        recyclerView.scheduleLayoutAnimation()
    }

    fun hide() {
        recyclerView.adapter = actualAdapter

        // The first reveal slides items in from the bottom; later ones only fade in.
        val layoutAnimationRes: Int
        if (firstRun) {
            firstRun = false
            layoutAnimationRes = R.anim.hs_beacon_layout_animation_fade_in_from_bottom
        } else {
            layoutAnimationRes = R.anim.hs_beacon_layout_animation_fade_in
        }

        recyclerView.layoutAnimation =
            AnimationUtils.loadLayoutAnimation(
                recyclerView.context,
                layoutAnimationRes
            )
        recyclerView.scheduleLayoutAnimation()
    }
}
