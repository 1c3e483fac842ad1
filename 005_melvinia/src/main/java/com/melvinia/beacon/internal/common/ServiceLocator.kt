/*
 * Keeps one ServiceLocator for the whole process. The first instance call builds it from the
 * application context, and every later call returns that same object. swap replaces it, for use in
 * tests.
 */
package com.melvinia.beacon.internal.common

import android.app.Application
import android.content.Context
import android.support.annotation.VisibleForTesting

interface ServiceLocator {
    fun getPrimaryTextColor(): Int
    fun getSecondaryTextColor(): Int

    companion object {
        private val LOCK = Any()
        private var instance: ServiceLocator? = null

        // Lazily creates the shared locator on first use
        fun instance(context: Context): ServiceLocator {
            synchronized(LOCK) {
                if (instance == null) {
                    // The cast throws ClassCastException if the application context is not an
                    // Application.
                    instance = DefaultServiceLocator(context.applicationContext as Application)
                }

                return instance!!
            }
        }

        @VisibleForTesting
        fun swap(locator: ServiceLocator) {
            instance = locator
        }
    }
}
