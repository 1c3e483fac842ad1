package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import app.event.Event

/**
 * A [LegacyViewModel] that does nothing with actions and lifecycle owners
 */
internal class EmptyViewModel : LegacyViewModel() {

    /**
     * These never get a value or a source, so observers receive nothing.
     */
    override val state: MediatorLiveData<ViewState> = MediatorLiveData()

    override val events: MediatorLiveData<Event<ViewEvent>> = MediatorLiveData()

    override fun dispatch(action: ViewAction) {
        // no-op
    }

    override fun observe(lifecycleOwner: LifecycleOwner) {
        // no-op
    }
}
