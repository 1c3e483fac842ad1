/*
 * Reads intent values: direct-reply text or null, and string extras that default to an empty
 * string.
 */
package com.melvinia.beacon.internal.presentation.extensions.view

import android.content.Intent
import androidx.core.app.RemoteInput

internal fun Intent.getDirectReplyMessage(extraKey: String) =
    RemoteInput.getResultsFromIntent(this)?.getCharSequence(extraKey)

internal fun Intent.getStringExtraOrEmpty(extraKey: String) = getStringExtra(extraKey) ?: ""
