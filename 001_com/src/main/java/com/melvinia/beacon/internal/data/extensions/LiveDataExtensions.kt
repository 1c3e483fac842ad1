/*
 * Wraps a LiveData in a MediatorLiveData whose observer keeps the last forwarded value and drops
 * repeats; values go out through postValue, so delivery happens asynchronously on the main thread.
 */
package com.melvinia.beacon.internal.data.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import timber.log.Timber

/**
 * Emits the first value and afterwards only data different from the last emission.
 */
internal fun <T> LiveData<T>.getDistinct(): LiveData<T> {
    return MediatorLiveData<T>().also { mediator ->
        this.let {
            mediator.addSource(it, object : Observer<T> {
                private var initialized = false
                private var lastObj: T? = null

                override fun onChanged(obj: T?) {
                    if (!initialized) {
                        initialized = true
                        lastObj = obj
                        mediator.postValue(obj)
                    } else if ((obj == null && lastObj != null) || obj != lastObj) {
                        lastObj = obj
                        mediator.postValue(obj)
                    } else {
                        Timber.d("emission ignored as it's either null or equal to last obj")
                    }
                }
            })
        }
    }
}
