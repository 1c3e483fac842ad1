/*
 * Screen states: four stateless singletons, plus error states that carry a Throwable.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import com.melvinia.beacon.SDKInitException
import timber.log.Timber

interface ViewState {

  object Idle : ViewState

  object Empty : ViewState

  object Loading : ViewState

  object Loaded : ViewState

  open class ViewStateError(val exception: Throwable) : ViewState {
    val isSdkInitException: Boolean
      get() = exception is SDKInitException

    /**
     * Every ViewStateError, including each ViewStateFailure, logs its exception once when it is
     * constructed, before any observer sees it.
     */
    init {
      Timber.e(exception)
    }
  }

  class ViewStateFailure(error: Throwable) : ViewStateError(error)
}
