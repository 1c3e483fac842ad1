/*
 * Empty Android ViewModel base with three type parameters that its body leaves unused.
 */
package com.melvinia.beacon.internal.presentation.mvi.base;

import androidx.lifecycle.ViewModel;

public abstract class MviViewModel<A, S, E> extends ViewModel {
}
