package com.melvinia.beacon.internal.core.event

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Sends one-off values to observers, each wrapped in an [Event] so it is consumed once.
 */
class EventLiveData<T> {

    private val events = MutableLiveData<Event<T>>()
    private val mainThread = Handler(Looper.getMainLooper())

    val liveData: LiveData<Event<T>>
        get() = events

    /**
     * LiveData.setValue: main thread only.
     */
    fun setEvent(value: T) {
        events.value = Event(value)
    }

    /**
     * Safe from any thread; delivered later on the main thread, each one in turn (postValue would
     * keep only the last of the values posted before the main thread runs).
     */
    fun postEvent(value: T) {
        mainThread.post { events.value = Event(value) }
    }
}
