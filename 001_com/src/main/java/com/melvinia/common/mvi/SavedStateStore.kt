/*
 * Keeps one view state in a Bundle under a key built from the class id, writing it as Parcelable
 * when it is one and otherwise as Serializable.
 */
package com.melvinia.common.mvi

import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

public class SavedStateStore<S : Any>(classId: String) : BundleStateStore<S> {
  private val bundleKey = "MVI_SAVED_STATE_$classId"

  @Suppress("UNCHECKED_CAST")
  override fun restoreState(bundle: Bundle): S? {
    if (bundle.containsKey(bundleKey)) {
      // Tries the Parcelable read first, then falls back to Serializable. A stored value of
      // another type casts to null.
      return bundle.getParcelable<Parcelable>(bundleKey) as? S
        ?: bundle.getSerializable(bundleKey) as? S
    }
    return null
  }

  override fun saveState(bundle: Bundle, viewState: S) {
    if (viewState is Parcelable) {
      bundle.putParcelable(bundleKey, viewState)
    } else if (viewState is Serializable) {
      bundle.putSerializable(bundleKey, viewState)
    } else {
      // Thrown when the state is neither Parcelable nor Serializable, since the Bundle cannot hold
      // it.
      throw IllegalStateException("put() called with a non Serializable ViewState")
    }
  }
}
