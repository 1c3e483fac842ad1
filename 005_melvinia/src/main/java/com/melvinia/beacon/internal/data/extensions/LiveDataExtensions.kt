package com.melvinia.beacon.internal.data.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import timber.log.Timber

/**
 * Helper method to ensure [LiveData] will only be triggered
 * if changes occur to the observed object (that means new values arrive
 * only when they differ to the previous value)
 */
internal fun <T> LiveData<T>.getDistinct(): LiveData<T> {
    val distinctLiveData = MediatorLiveData<T>()

    distinctLiveData.addSource(
        this,
        object : Observer<T> {
            private var initialized = false
            private var lastObj: T? = null
            // The first emission always passes, even null, so observers get an initial value.
            override fun onChanged(obj: T?) {
                if (!initialized) {
                    initialized = true
                    lastObj = obj
                    // postValue delivers on the main thread; values posted before delivery
                    // collapse to the latest.
                    distinctLiveData.postValue(obj)
                } else if (obj == null && lastObj != null || obj != lastObj) {
                    lastObj = obj
                    distinctLiveData.postValue(obj)
                } else {
                    Timber.d("emission ignored as it's either null or equal to last obj")
                }
            }
        }
    )
    return distinctLiveData
}
