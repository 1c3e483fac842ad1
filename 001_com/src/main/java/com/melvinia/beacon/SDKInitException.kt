/*
 * An IllegalStateException that also logs its message as Timber warnings.
 */
package com.melvinia.beacon

import com.melvinia.beacon.internal.core.util.ArrowLogMessageWrapper
import timber.log.Timber

class SDKInitException(s: String) : IllegalStateException(s) {

    /**
     * This runs on construction, so it logs even if the exception is never thrown.
     */
    init {
        logDeveloperError(s)
    }

    fun logDeveloperError(msg: String) {
        ArrowLogMessageWrapper()
            .wrap(msg)
            .forEach { Timber.w(it) }
    }

}
