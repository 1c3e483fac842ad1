/*
 * Sets the slide animations for moving forward and back between ask screens. Each one must be
 * called right after the startActivity or finish it accompanies.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.app.Activity
import com.melvinia.beacon.ui.R

internal object AskTransitions {

    fun transitionForward(activity: Activity) {
        activity.overridePendingTransition(
            R.anim.hs_beacon_ask_from_right_in,
            R.anim.hs_beacon_ask_from_left_out
        )
    }

    fun transitionBack(activity: Activity) {
        activity.overridePendingTransition(
            R.anim.hs_beacon_ask_from_left_in,
            R.anim.hs_beacon_ask_from_right_out
        )
    }
}
