/*
 * Both MediatorLiveData are never given a value or a source, so observers of getState and
 * getEvents receive nothing. observe and dispatch return Unit without using the lifecycle owner or
 * the action.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import com.melvinia.beacon.internal.core.event.Event

/**
 * [LegacyViewModel] that ignores all actions and never emits states or events.
 */
class NoOpViewStateReducer : LegacyViewModel() {

  private val viewStates = MediatorLiveData<ViewState>()
  private val viewEvents = MediatorLiveData<Event<LegacyEvent>>()

  override fun getState(): MediatorLiveData<ViewState> = viewStates
  override fun getEvents(): MediatorLiveData<Event<LegacyEvent>> = viewEvents

  override fun observe(lifecycleOwner: LifecycleOwner) = Unit
  override fun dispatch(action: ViewAction) = Unit
}
