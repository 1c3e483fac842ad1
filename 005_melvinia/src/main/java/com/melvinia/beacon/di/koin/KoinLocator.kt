/*
 * Resolves dependencies for Kotlin and Java callers from the Koin instance that `getKoin` picks,
 * either at once or on first access.
 */
package com.melvinia.beacon.di.koin

import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

object KoinLocator {

    @JvmStatic
    @JvmOverloads
    fun <T : Any> lazyInject(
        clazz: Class<T>,
        qualifier: Qualifier? = null,
        scope: (() -> DefinitionParameters)? = null
    ): Lazy<T> {
        // Kotlin's default `lazy` is synchronized, so `resolve` runs once, on first access,
        // against whichever Koin is current then.
        return lazy { resolve(clazz, qualifier, scope) }
    }

    @JvmStatic
    @JvmOverloads
    fun <T : Any> resolve(
        clazz: Class<T>,
        qualifier: Qualifier? = null,
        scope: (() -> DefinitionParameters)? = null
    ): T {
        // Turns the Java `Class` into a `KClass` and passes the qualifier and parameter lambda to
        // Koin unchanged.
        return getKoin().get(clazz.kotlin, qualifier, scope)
    }

    @JvmStatic
    fun getKoin(): Koin {
        // Falls back to the global Koin context when the SDK's own application has not been started
        return KoinHolder.koinApplication?.koin ?: GlobalContext.get()
    }
}
