/*
 * Builds a multipart form with socket_id and channel_name[0] for realtime channel authorization,
 * and gives a fallback ErrorApi with code 0 and "Unknown error".
 */
package com.melvinia.beacon.internal.chat.model

import okhttp3.MultipartBody

internal fun createRealtimeAuthRequestBody(
    socketId: String,
    channelName: String
): MultipartBody {
    return MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("socket_id", socketId)
        .addFormDataPart("channel_name[0]", channelName)
        .build()
}

internal fun unknownErrorApi(): ErrorApi {
    return ErrorApi(0, "Unknown error")
}
