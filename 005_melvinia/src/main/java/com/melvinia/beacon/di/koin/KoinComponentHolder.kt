package com.melvinia.beacon.di.koin

import org.koin.core.Koin
import org.koin.core.KoinComponent

/**
 * A KoinComponent that resolves from the SDK's own Koin application (see KoinLocator), so that
 * inject(), viewModel() and get() in the SDK's classes never reach the host app's Koin.
 */
interface KoinComponentHolder : KoinComponent {
    override fun getKoin(): Koin = KoinLocator.getKoin()
}
