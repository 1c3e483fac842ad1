/*
 * Notifies listeners once when the first beacon activity is created and once when the last one is
 * destroyed. It does this by counting activities whose class name starts with either package
 * prefix, and ignores every other lifecycle event.
 */
package com.melvinia.beacon.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle

class BeaconEventLifecycleHandler(
    private val onOpenedListener: BeaconOnOpenedListener?,
    private val onClosedListener: BeaconOnClosedListener?
) : Application.ActivityLifecycleCallbacks {

    private val UI_PACKAGE = "com.melvinia.beacon.ui"
    private val INTERNAL_PACKAGE = "com.melvinia.beacon.internal"

    /**
     * Number of beacon activities created but not yet destroyed.
     */
    private var created = 0

    private fun beaconOpened() = onOpenedListener?.onOpened()

    private fun beaconClosed() = onClosedListener?.onClosed()

    private fun isBeaconActivity(activity: Activity?): Boolean {
        // If the name is null, both comparisons with true fail, so the result is false.
        val localClassName = activity?.localClassName
        return if (localClassName?.startsWith(UI_PACKAGE) == true ||
            localClassName?.startsWith(INTERNAL_PACKAGE) == true
        ) {
            true
        } else {
            false
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (isBeaconActivity(activity)) {
            // Fires only when the count goes from 0 to 1, so creating two beacon activities
            // triggers one callback.
            if (created == 0) beaconOpened()
            created++
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (isBeaconActivity(activity)) {
            // Checked before the decrement, so it fires when the count drops from 1 to 0.
            if (created == 1) beaconClosed()
            created--
        }
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
