package com.melvinia.beacon.converter;

import org.jetbrains.annotations.NotNull;

import retrofit2.Converter;

/**
 * Supplies a value converter for each type and the Retrofit converter factory. Both results are
 * declared non-null.
 */
public interface ConverterProvider {

    /**
     * Get value converter for type.
     *
     * @param type Type to convert.
     * @return Returns the {@link ValueConverter} for the provided type.
     */
    @NotNull
    <T> ValueConverter<T> getConverter(@NotNull Class<T> type);

    /**
     * Get Retrofit {@link Converter.Factory}.
     */
    @NotNull
    Converter.Factory getConverterFactory();
}
