package com.melvinia.beacon.internal.presentation.ui.chat

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import timber.log.Timber

/**
 * Hook into our Activity lifecycle, and expose an API that helps us decide
 * whether the Activity is currently on the foreground.
 */
internal class ChatActivityForegroundStatusMonitor : DefaultLifecycleObserver {
    /**
     * False until observe() registers this observer and the owner resumes. onPause clears it, so
     * only the resumed window counts as foreground.
     */
    private var resumed = false

    fun isResumed(): Boolean {
        return resumed
    }

    /**
     * Register once per owner. The lifecycle replays events up to its current state, so observing
     * an already resumed owner sets the flag straight away.
     */
    fun observe(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    override fun onResume(owner: LifecycleOwner) {
        resumed = true
        Timber.i("ChatActivity in foreground")
    }

    override fun onPause(owner: LifecycleOwner) {
        resumed = false
        Timber.i("ChatActivity in background")
    }
}
