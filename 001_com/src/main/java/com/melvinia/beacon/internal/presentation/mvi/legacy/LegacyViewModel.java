/*
 * Abstract MVI view model contract: actions enter through dispatch, resulting states and wrapped
 * one-off events are exposed as MediatorLiveData, and observe binds to a lifecycle owner.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.ViewModel;

import app.event.Event;

import org.jetbrains.annotations.NotNull;

public abstract class LegacyViewModel extends ViewModel {

    public abstract void dispatch(@NotNull ViewAction action);

    @NotNull
    public abstract MediatorLiveData<ViewState> getState();

    @NotNull
    public abstract MediatorLiveData<Event<ViewEvent>> getEvents();

    public abstract void observe(@NotNull LifecycleOwner owner);
}
