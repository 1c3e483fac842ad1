package com.melvinia.beacon.internal.presentation.common.guard

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.common.BaseActivity
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity

/**
 * Datastore flags are read on every call, so the result follows their current values rather than
 * those at construction.
 */
internal class ActivityPolicy(
    private val datastore: BeaconDatastore
) {
    /**
     * Decide whether the guard is enabled for this activity.
     *
     * - SendMessage: enabled iff `docsEnabled` OR previous conversations exist.
     * - Home: always disabled.
     * - Any other [BaseActivity]: enabled.
     */
    fun shouldShowBack(currentActivity: BaseActivity): Boolean = when (currentActivity) {
        is SendMessageActivity -> datastore.docsEnabled || datastore.hasPreviousConversations
        is HomeActivity -> false
        else -> true
    }

    /**
     * Delegate the back press to the host activity. Always returns `true`.
     */
    fun consumeBack(currentActivity: BaseActivity): Boolean {
        currentActivity.goBack()
        // This is always true, so the caller cannot tell from it whether goBack left the activity.
        return true
    }
}
