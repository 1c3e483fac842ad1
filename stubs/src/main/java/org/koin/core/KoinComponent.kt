// Stand-in (stubs/): the Koin 2.1 names the SDK's code imports, over the served Koin 2.2.3, which
// moved them to org.koin.core.component. Not part of Koin.
@file:Suppress("unused")
package org.koin.core

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

interface KoinComponent : org.koin.core.component.KoinComponent {
    override fun getKoin(): Koin = org.koin.core.context.GlobalContext.get()
}

inline fun <reified T : Any> org.koin.core.component.KoinComponent.inject(
    qualifier: Qualifier? = null, noinline parameters: ParametersDefinition? = null
): Lazy<T> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { getKoin().get<T>(qualifier, parameters) }

inline fun <reified T : Any> org.koin.core.component.KoinComponent.get(
    qualifier: Qualifier? = null, noinline parameters: ParametersDefinition? = null
): T = getKoin().get(qualifier, parameters)
