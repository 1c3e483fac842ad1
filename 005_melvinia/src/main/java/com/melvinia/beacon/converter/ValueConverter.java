package com.melvinia.beacon.converter;

import okio.BufferedSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Two-way text conversion for one type. Either deserialize method may return null, and serialize
 * accepts null yet must still return a string.
 */
public interface ValueConverter<T> {

    /**
     * Deserialize a value of <T> from {@link String}.
     *
     * @param value The String to parse.
     * @return The {@link T} value deserialized from the given string.
     */
    @Nullable
    T deserializeString(@NotNull String value);


    /**
     * Deserialize a value of <T> from {@link BufferedSource}.
     *
     * @param value The BufferedSource to parse.
     * @return The {@link T} value deserialized from the given BufferedSource.
     */
    @Nullable
    T deserializeSource(@NotNull BufferedSource value);

    /**
     * Serialize a value of <T> into a {@link String}.
     * @param value Value to be serialized.
     * @return The {@link String} representation of the given value of <T>.
     */
    @NotNull
    String serialize(@Nullable T value);
}
