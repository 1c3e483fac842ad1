package com.melvinia.beacon.internal.presentation.extensions.views

import android.view.View
import com.melvinia.beacon.internal.presentation.common.Throttler

// Click listener that runs the action on the view through the throttler
internal class ThrottledClickAction(
    private val view: View,
    private val action: (view: View) -> Unit,
    private val throttler: Throttler
) :
    View.OnClickListener,
    () -> Unit {

    override fun onClick(v: View?) {
        // The listener hands itself to the throttler as the function, so invoke runs the action on
        // the stored view, not the clicked one.
        throttler.runThrottled(this)
    }

    override fun invoke() = action(view)
}
