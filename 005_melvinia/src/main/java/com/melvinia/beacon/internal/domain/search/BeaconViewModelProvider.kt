/*
 * Acts as a lazy initializer that resolves the shared BeaconViewModel through Koin for a lifecycle
 * owner. It uses the given scope, or Koin's default scope when none is given, and passes the
 * optional qualifier and parameter function through, so callers can pick the named view model
 * definition.
 */
package com.melvinia.beacon.internal.domain.search

import android.arch.lifecycle.LifecycleOwner
import com.melvinia.beacon.internal.store.BeaconViewModel
import org.koin.android.viewmodel.ViewModelParameters
import org.koin.android.viewmodel.ext.android.getKoin
import org.koin.android.viewmodel.getViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * Provide a `BeaconViewModel` using Koin's DI for Android
 */
internal class BeaconViewModelProvider(
    private val owner: LifecycleOwner,
    private val qualifier: Qualifier? = null,
    private val scope: Scope? = null,
    private val function: (() -> DefinitionParameters)? = null
) : () -> BeaconViewModel {
    override fun invoke(): BeaconViewModel {
        val koin = owner.getKoin()

        val definitionScope = scope ?: koin.defaultScope
        return koin.getViewModel(
            ViewModelParameters(
                BeaconViewModel::class,
                owner,
                definitionScope,
                qualifier,
                parameters = function
            )
        )
    }
}
