/*
 * Lets implementing components get dependencies from the SDK's own Koin instance instead of the
 * global one, reading initializer.instance on every call.
 */
package com.melvinia.beacon.di.koin;

import org.jetbrains.annotations.NotNull;
import org.koin.core.Koin;
import org.koin.core.KoinApplication;
import org.koin.core.KoinComponent;

public interface KoinAccess extends KoinComponent {

    public final class Helpers {

        // Uses the SDK's own Koin application, falling back to the default Koin context.
        @NotNull
        public static Koin getKoin(@NotNull KoinAccess component) {
            KoinApplication application;
            Koin koin;
            // The short-circuit skips application.getKoin() when no application exists; a null at
            // either step falls through to the default lookup.
            if ((application = initializer.instance.getKoinApplication()) == null || (koin = application.getKoin()) == null) {
                koin = KoinComponent.DefaultImpls.getKoin(component);
            }
            return koin;
        }
    }
}
