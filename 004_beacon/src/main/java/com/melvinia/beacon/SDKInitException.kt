/*
 * An IllegalStateException that, when constructed, logs each piece the wrapper returns as a
 * DeveloperError warning.
 */
package com.melvinia.beacon

import android.util.Log

import com.melvinia.beacon.internal.core.util.ArrowLogMessageWrapper

class SDKInitException(s: String) : IllegalStateException(s) {

    init {
        logDeveloperError(s)
    }

    fun logDeveloperError(msg: String) {
        ArrowLogMessageWrapper().wrap(msg).forEach {
            Log.w("DeveloperError", it)
        }
    }
}
