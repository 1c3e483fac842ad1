/*
 * Keeps one Koin application for the SDK, separate from the global Koin context and built from a
 * fixed module list unless the caller passes another. `start` builds it under a lock on the first
 * call, and every later call leaves it unchanged, even with a different context or module list.
 * `KoinLocator` reads `koinApplication` to resolve dependencies, so `start` must run first for
 * lookups to use this graph.
 */
package com.melvinia.beacon.di.koin

import android.content.Context
import com.melvinia.beacon.internal.presentation.inject.modules.appModule
import com.melvinia.beacon.internal.presentation.inject.modules.customViewModule
import com.melvinia.beacon.internal.presentation.inject.modules.dataModule
import com.melvinia.beacon.internal.presentation.inject.modules.domain
import com.melvinia.beacon.internal.presentation.inject.modules.networkModule
import com.melvinia.beacon.internal.presentation.inject.modules.provideApiClient
import com.melvinia.beacon.internal.presentation.inject.modules.pushModule
import com.melvinia.beacon.internal.presentation.inject.modules.useCasesModule
import com.melvinia.beacon.internal.presentation.inject.modules.chat.chatApp
import com.melvinia.beacon.internal.presentation.inject.modules.chat.chatData
import com.melvinia.beacon.internal.presentation.inject.modules.chat.chatDomain
import com.melvinia.beacon.internal.presentation.inject.modules.chat.chatPushModule
import com.melvinia.beacon.internal.presentation.inject.modules.chat.chatRealtime
import com.melvinia.beacon.internal.presentation.inject.modules.chat.provideChatApiModule
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.KoinApplication
import org.koin.core.module.Module
import org.koin.dsl.koinApplication

interface KoinHolder {

    companion object KoinContainer {

        /**
         * Stays null until `start` runs; the private setter means only `start` assigns it.
         */
        var koinApplication: KoinApplication? = null
            private set

        /**
         * A private monitor, so two threads calling `start` together cannot both see null and
         * build two applications.
         */
        private val lock = Any()

        /**
         * Built when the companion is initialized, so `provideApiClient()` and
         * `provideChatApiModule()` run once and every default `start` shares those module
         * instances.
         */
        val defaultModules: List<Module> = listOf(
            appModule,
            networkModule,
            dataModule,
            useCasesModule,
            pushModule,
            domain,
            customViewModule,
            provideApiClient(),
            chatApp,
            provideChatApiModule(),
            chatData,
            chatRealtime,
            chatDomain,
            chatPushModule
        )

        // Creates the SDK's own Koin application only once
        fun start(context: Context, koinModules: List<Module> = defaultModules) {
            synchronized(lock) {
                // Checked inside the lock, so a second call, for example with custom modules,
                // returns without effect.
                if (koinApplication == null) {
                    // The `koinApplication` builder creates a standalone application that is not
                    // registered in `GlobalContext`.
                    koinApplication = koinApplication {
                        androidContext(context)
                        androidLogger()
                        modules(koinModules)
                    }
                }
            }
        }
    }
}
