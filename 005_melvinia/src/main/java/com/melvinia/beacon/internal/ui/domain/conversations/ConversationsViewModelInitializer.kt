/*
 * Resolves the StateViewModel for a lifecycle owner through Koin's getViewModel, passing the given
 * qualifier and optional parameters; as a function type, it can be invoked like a plain lambda.
 */
package com.melvinia.beacon.internal.ui.domain.conversations

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import com.melvinia.beacon.core.common.store.StateViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class ConversationsViewModelInitializer(
  private val owner: LifecycleOwner,
  private val qualifier: Qualifier?,
  private val function: ParametersDefinition?
) : () -> ViewModel {
  override fun invoke(): ViewModel {
    return owner.getViewModel(
        StateViewModel::class,
        qualifier,
        function
    )
  }
}
