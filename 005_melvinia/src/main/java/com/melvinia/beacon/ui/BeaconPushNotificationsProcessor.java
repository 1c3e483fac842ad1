/*
 * Filters incoming push data maps. For a Beacon notification, process starts the Koin container
 * with the application context and its default modules, then returns whether the lazily injected
 * PushMessageFilter matches the data. For any other data, it logs a warning and returns false.
 */
package com.melvinia.beacon.ui;

import android.content.Context;

import com.melvinia.beacon.internal.domain.model.BeaconNotification;
import com.melvinia.beacon.di.koin.KoinHolder;
import com.melvinia.beacon.di.koin.KoinLocator;
import com.melvinia.beacon.internal.presentation.push.chat.PushMessageFilter;

import java.util.Map;

import kotlin.Lazy;

import timber.log.Timber;

public class BeaconPushNotificationsProcessor {
    /**
     * Resolved on the first getValue, which process reaches only after starting the container.
     */
    private Lazy<PushMessageFilter> pushMessagingHandlerLazy = KoinLocator.lazyInject(PushMessageFilter.class);

    public static Boolean isBeaconNotification(Map<String, String> data) {
        return BeaconNotification.Companion.isBeaconNotification(data);
    }

    public boolean process(Context applicationContext, Map<String, String> data) {
        if (isBeaconNotification(data)) {
            KoinHolder.KoinContainer container = KoinHolder.KoinContainer;
            container.start(applicationContext, container.getDefaultModules());
            return pushMessagingHandlerLazy.getValue().matches(data);
        } else {
            Timber.w("Can't process notification as it is not a Beacon Notification");
        }
        return false;
    }
}
