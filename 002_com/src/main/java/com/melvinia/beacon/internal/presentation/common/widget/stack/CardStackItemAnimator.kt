/*
 * Animates a card stack by sliding added or changed items up from below, but only when their
 * holder is a CardStackViewAnimatorHelper whose shouldAnimate returns true. Every other add,
 * change, remove and move is reported finished at once. Animations start inside the animate calls,
 * so runPendingAnimations has nothing to do. A single running flag, set and cleared by the
 * animation listener, answers isRunning.
 */
package com.melvinia.beacon.internal.presentation.common.widget.stack

import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.recyclerview.widget.SimpleItemAnimator

internal class CardStackItemAnimator : SimpleItemAnimator() {

    /**
     * A new instance for every slide-in, so each holder keeps its own end listener: it moves from
     * one full own height below into place over 300 ms.
     */
    private val slideInAnimation
        get() = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0F,
            Animation.RELATIVE_TO_SELF, 0F,
            Animation.RELATIVE_TO_SELF, 1F,
            Animation.RELATIVE_TO_SELF, 0F
        ).apply {
            duration = 300L
        }

    private var running = false

    private fun slideIn(
        holder: ViewHolder?,
        dispatchFinishEvent: () -> Unit
    ): Boolean {
        // Returns true only when an animation was started; the finish callback then runs from
        // onAnimationEnd, otherwise it runs right away.
        return if ((holder as? CardStackViewAnimatorHelper)?.shouldAnimate() == true) {

            holder.itemView.also { itemView ->
                slideInAnimation.apply {
                    setAnimationListener(object : Animation.AnimationListener {

                        override fun onAnimationRepeat(animation: Animation?) {}

                        override fun onAnimationEnd(animation: Animation?) {
                            running = false
                            dispatchFinishEvent()
                        }

                        override fun onAnimationStart(animation: Animation?) {
                            running = true
                        }
                    })
                    itemView.startAnimation(this)
                }
            }
            true
        } else {
            dispatchFinishEvent()
            false
        }
    }

    /**
     * Removals and moves are not animated: they are reported finished and false is returned.
     */
    override fun animateRemove(holder: ViewHolder?): Boolean {
        dispatchRemoveFinished(holder)
        return false
    }

    override fun animateMove(
        holder: ViewHolder?,
        fromX: Int,
        fromY: Int,
        toX: Int,
        toY: Int
    ): Boolean {
        dispatchMoveFinished(holder)
        return false
    }

    override fun animateAdd(holder: ViewHolder?): Boolean {
        return slideIn(holder) {
            dispatchAddFinished(holder)
        }
    }

    override fun animateChange(
        oldHolder: ViewHolder?,
        newHolder: ViewHolder?,
        fromLeft: Int,
        fromTop: Int,
        toLeft: Int,
        toTop: Int
    ): Boolean {
        return slideIn(newHolder) {
            // Both holders are reported, old first; because canReuseUpdatedViewHolder returns
            // true, the old and new holders can be the same holder.
            dispatchChangeFinished(oldHolder, true)
            dispatchChangeFinished(newHolder, false)
        }
    }

    override fun runPendingAnimations() {}

    /**
     * endAnimation and endAnimations do nothing, so a slide-in in progress is not cut short by
     * them.
     */
    override fun endAnimation(item: ViewHolder) {}

    override fun endAnimations() {}

    override fun isRunning(): Boolean {
        return running
    }

    override fun canReuseUpdatedViewHolder(viewHolder: ViewHolder): Boolean {
        return true
    }

    override fun canReuseUpdatedViewHolder(
        viewHolder: ViewHolder,
        payloads: MutableList<Any>
    ): Boolean {
        // Non-empty payloads always allow reuse; otherwise the decision goes to the superclass.
        return payloads.isNotEmpty() || super.canReuseUpdatedViewHolder(viewHolder, payloads)
    }
}
