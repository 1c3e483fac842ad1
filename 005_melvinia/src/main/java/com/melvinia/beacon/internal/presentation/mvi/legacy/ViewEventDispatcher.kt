/*
 * Contract for sending LegacyEvents. The postEvent extension just calls sendViewEvent, so it keeps
 * that method's UI-thread requirement.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.annotation.UiThread
import com.melvinia.beacon.internal.core.event.EventLiveData

interface ViewEventDispatcher {

  val viewEvents: EventLiveData<LegacyEvent>

  @UiThread
  fun sendViewEvent(event: LegacyEvent)

  fun LegacyEvent.postEvent() = sendViewEvent(this)
}
