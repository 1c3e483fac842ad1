/*
 * Turns a failed Retrofit response into an ErrorApi. It parses the error body as JSON with a
 * shared Moshi-backed converter and keeps the result only if it passes isValid. Otherwise it
 * builds an error from the HTTP status code and message.
 */
package com.melvinia.beacon.internal.data.remote.chat;

import com.melvinia.beacon.converter.ValueConverter;
import com.melvinia.beacon.datastore.MoshiJsonConverter;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Response;

import timber.log.Timber;

public final class ApiErrorParser {
    private static final ErrorApi unknownError;
    private static final ErrorApi emptyError;
    public static final ApiErrorParser instance;
    private static final ValueConverter<ErrorApi> parser;

    @NotNull
    public final ErrorApi parseError(@Nullable Response<?> response) {
        if(response != null)  {
            try {
                ResponseBody body = response.errorBody();
                String json;
                if (body != null) {
                    json = body.string();
                    // A missing body, or one that reads as null, is parsed as an empty JSON
                    // object, so the same converter and validity check still decide the result.
                    if (json == null) {
                        json = "{}";
                    }
                } else {
                    json = "{}";
                }

                ErrorApi error = parser.deserializeString(json);
                // A null converter result becomes emptyError (code 0, null message), so isValid
                // always has an object to check.
                if (error == null) {
                    error = emptyError;
                }

                if (error.isValid()) {
                    return error;
                }
            }

            catch (Exception exception) {
                // Read and parse failures are only logged at debug level, then the status-code
                // fallback below runs.
                Timber.d(exception, "Error parsing the Api Error");
            }

            // Body missing, unparseable or invalid: fall back to the HTTP status
            return new ErrorApi(response.code(), response.message(), "");
        }

        // A null response yields the shared code-0 unknownError.
        return unknownError;
    }

    private ApiErrorParser(){}

    static {
        unknownError = new ErrorApi(0, "Unknown error", "");
        emptyError = new ErrorApi(0, null, "");
        parser = MoshiJsonConverter.INSTANCE.getConverter(ErrorApi.class);
        instance = new ApiErrorParser();
    }
}
