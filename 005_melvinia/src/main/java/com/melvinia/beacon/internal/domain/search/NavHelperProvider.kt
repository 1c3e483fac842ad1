/*
 * Acts as a lazy initializer that fetches NavHelper from the Koin instance reached through an
 * Android component. It uses the given scope or Koin's default, and passes the optional qualifier
 * and parameters to the lookup.
 */
package com.melvinia.beacon.internal.domain.search

import android.content.ComponentCallbacks
import com.melvinia.beacon.app.navigation.NavHelper
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * Resolve NavHelper with Koin
 */
internal class NavHelperProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier? = null,
    private val scope: Scope? = null,
    private val function: (() -> DefinitionParameters)? = null
) : () -> NavHelper {

    override fun invoke(): NavHelper {
        val koin = callbacks.getKoin()
        val definitionScope = scope ?: koin.defaultScope
        return koin.get(NavHelper::class, qualifier, definitionScope, function)
    }
}
