/*
 * Stateless singleton that hands out UrlValidator objects built with the value 200.
 */
package com.melvinia.beacon.internal.response;

import app.url.UrlValidator;

import org.jetbrains.annotations.NotNull;

public final class OkResponseFactory {

    public static final OkResponseFactory instance;

    @NotNull
    public final UrlValidator create() {
        // A new validator is made on each call, so callers never share one.
        return new UrlValidator(
                Integer.valueOf(200)
        );
    }

    private OkResponseFactory() {
    }

    /**
     * Runs once at class load, creating the only instance that the private constructor allows.
     */
    static
    {
        OkResponseFactory factory = new OkResponseFactory();
        instance = factory;
    }
}
