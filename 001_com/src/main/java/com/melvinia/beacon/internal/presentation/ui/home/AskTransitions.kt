/*
 * Enter and exit of the ask screen use mirrored slide animations, applied with
 * overridePendingTransition, which must follow startActivity or finish immediately.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.app.Activity
import com.melvinia.beacon.ui.R

internal object AskTransitions {
    fun enterAsk(activity: Activity) {
        activity.overridePendingTransition(
            R.anim.hs_beacon_ask_from_right_in,
            R.anim.hs_beacon_ask_from_left_out
        )
    }

    fun exitAsk(activity: Activity) {
        activity.overridePendingTransition(
            R.anim.hs_beacon_ask_from_left_in,
            R.anim.hs_beacon_ask_from_right_out
        )
    }
}
