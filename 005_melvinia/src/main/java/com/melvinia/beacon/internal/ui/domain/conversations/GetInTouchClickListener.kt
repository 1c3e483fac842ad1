/*
 * Opens the contact-us flow through the activity's injected navigator on each click, passing
 * false.
 */
package com.melvinia.beacon.internal.ui.domain.conversations

import android.view.View

internal class GetInTouchClickListener(private val activity: BeaconConversationsActivity) :
    View.OnClickListener {
  override fun onClick(v: View) {
    activity.contactUsNavigator.openContactUs(activity, false)
  }
}
