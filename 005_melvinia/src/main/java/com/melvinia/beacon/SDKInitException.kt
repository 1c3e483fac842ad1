/*
 * An IllegalStateException that logs its message as soon as it is constructed, writing each piece
 * from ArrowLogMessageWrapper.wrap as a Timber warning.
 */
package com.melvinia.beacon

import com.melvinia.beacon.internal.core.util.ArrowLogMessageWrapper
import timber.log.Timber

class SDKInitException(s: String) : IllegalStateException(s) {
  init {
    logDeveloperError(s)
  }

  fun logDeveloperError(msg: String) {
    ArrowLogMessageWrapper().wrap(msg)
        .forEach { Timber.w(it) }
  }
}
