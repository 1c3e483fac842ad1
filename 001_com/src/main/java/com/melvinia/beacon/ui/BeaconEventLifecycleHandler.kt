/*
 * Counts live activities whose localClassName starts with the beacon UI or internal package. It
 * calls the opened listener when that count rises from zero and the closed listener when it falls
 * from one. Only the create and destroy callbacks take part.
 */
package com.melvinia.beacon.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Translate any Activity life-cycle into Beacon Events such as:
 * - BeaconOpened
 * - BeaconClosed
 */
internal class BeaconEventLifecycleHandler(
  private val onOpenedListener: BeaconOnOpenedListener?,
  private val onClosedListener: BeaconOnClosedListener?
) : Application.ActivityLifecycleCallbacks {

  /**
   * Holds beacon activities created and not yet destroyed. For example, opening two screens gives
   * 2, and destroying both brings it back to 0, so closed fires once.
   */
  private var created = 0
  private val UI_PACKAGE = "com.melvinia.beacon.ui"
  private val INTERNAL_PACKAGE = "com.melvinia.beacon.internal"

  private fun beaconOpened() {
    onOpenedListener?.onOpened()
  }

  private fun beaconClosed() {
    onClosedListener?.onClosed()
  }

  private fun isBeaconActivity(activity: Activity?): Boolean {
    return activity?.run {
      localClassName.startsWith(UI_PACKAGE) || localClassName.startsWith(INTERNAL_PACKAGE)
    } == true
  }

  override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
    if (isBeaconActivity(activity)) {
      // Only the first beacon activity fires opened, so stacking more screens does not repeat it.
      if (created == 0) {
        beaconOpened()
      }
      created++
    }
  }

  override fun onActivityDestroyed(activity: Activity?) {
    if (isBeaconActivity(activity)) {
      // Checked before the decrement, so 1 means the last beacon activity is going away.
      if (created == 1) {
        beaconClosed()
      }
      created--
    }
  }

  override fun onActivityStarted(activity: Activity?) {
    //no-op
  }

  override fun onActivityResumed(activity: Activity?) {
    //no-op
  }

  override fun onActivityPaused(activity: Activity?) {
    //no-op
  }

  override fun onActivityStopped(activity: Activity?) {
    //no-op
  }

  override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
    //no-op
  }
}
