/*
 * Helpers that drop repeated LiveData emissions and read SharedPreferences strings without ever
 * returning null.
 */
package com.melvinia.beacon.internal.chat.extensions

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import timber.log.Timber

internal fun <T> LiveData<T>.getDistinct(): LiveData<T> {
    val distinctLiveData = MediatorLiveData<T>()
    // The observer keeps the last forwarded value; the first emission always passes, even when it
    // is null.
    distinctLiveData.addSource(this, object : Observer<T?> {

        private var initialized = false
        private var lastObj: T? = null

        override fun onChanged(obj: T?) {
            if (!initialized) {
                initialized = true
                lastObj = obj
                // postValue hands the value to the main thread asynchronously, so several quick
                // posts may collapse into the last one.
                distinctLiveData.postValue(lastObj)
            } else if ((obj == null && lastObj != null) || obj != lastObj) {
                lastObj = obj
                distinctLiveData.postValue(lastObj)
            } else {
                Timber.d("emission ignored as it's either null or equal to last obj")
            }
        }
    })
    return distinctLiveData
}


/**
 * A missing key yields an empty string.
 */
internal fun SharedPreferences.getStringOrEmpty(key: String) = getString(key, "") ?: ""

/**
 * A missing key yields the given default; the elvis operator turns a null from getString into an
 * empty string.
 */
internal fun SharedPreferences.getStringOrEmpty(key: String, `default`: String) =
        getString(key, `default`) ?: ""
