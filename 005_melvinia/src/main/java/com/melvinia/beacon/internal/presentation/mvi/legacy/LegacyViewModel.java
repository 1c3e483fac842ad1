/*
 * Contract for older view models. Views read ViewState and Event-wrapped LegacyEvent values from
 * MediatorLiveData, send ViewAction objects through dispatch, and call observe with a
 * LifecycleOwner to connect observation to that lifecycle.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.ViewModel;

import com.melvinia.beacon.internal.core.event.Event;

import org.jetbrains.annotations.NotNull;

public abstract class LegacyViewModel extends ViewModel {

    @NotNull
    public abstract MediatorLiveData<Event<LegacyEvent>> getEvents();

    @NotNull
    public abstract MediatorLiveData<ViewState> getState();

    public abstract void dispatch(@NotNull ViewAction viewAction);

    public abstract void observe(@NotNull LifecycleOwner lifecycleOwner);

}
