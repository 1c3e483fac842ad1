package com.melvinia.beacon.internal.core.event

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Sends one-off values to observers, each wrapped in an [Event] so it is consumed once.
 */
class EventLiveData<T> {

    private val events = MutableLiveData<Event<T>>()

    val liveData: LiveData<Event<T>>
        get() = events

    /**
     * LiveData.setValue: main thread only.
     */
    fun setEvent(value: T) {
        events.value = Event(value)
    }

    /**
     * Safe from any thread; delivered later on the main thread.
     */
    fun postEvent(value: T) {
        events.postValue(Event(value))
    }
}
