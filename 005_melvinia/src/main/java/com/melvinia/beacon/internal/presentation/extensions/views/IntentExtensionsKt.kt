/*
 * Reads an inline reply's text or a string extra from an Intent, giving null or empty instead of
 * failing.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

import android.content.Intent
import androidx.core.app.RemoteInput

internal fun Intent.getDirectReplyMessage(extraKey: String): CharSequence? {
    return RemoteInput.getResultsFromIntent(this)
        ?.getCharSequence(extraKey)
}

internal fun Intent.getStringExtraOrEmpty(extraKey: String): String {
    return getStringExtra(extraKey) ?: ""
}
