/*
 * Obtains a realtime channel auth token. It rejects a null or empty channel name or socket id,
 * calls the remote channel endpoint, and turns the first channel's data into JSON text when its
 * status is 200. Every failure, including thrown errors, comes back as an AuthResult.Error message
 * rather than an exception.
 */
package com.melvinia.beacon.chat.events

import com.melvinia.beacon.converter.ConverterProvider
import com.melvinia.beacon.datastore.MoshiJsonConverter
import com.melvinia.beacon.datastore.toJson
import com.melvinia.beacon.internal.data.remote.chat.ChatRemoteSource
import com.melvinia.beacon.internal.data.remote.chat.RealtimeChannelApi
import com.melvinia.beacon.internal.data.remote.chat.RealtimeChannelDataApi

internal class PusherAuthenticator(
    private val chatApiClient: ChatRemoteSource,
    private val parser: ConverterProvider
) {

    fun authenticate(channelName: String?, socketId: String?): AuthResult {
        if (channelName.isNullOrEmpty()) {
            return AuthResult.Error("Pusher Auth API not called: \"channelName\" is empty/null")
        }

        if (socketId.isNullOrEmpty()) {
            return AuthResult.Error("Pusher Auth API not called: \"socketId\" is empty/null")
        }

        // Any Throwable from the network call or from token extraction, including a non-200
        // status, is turned into an Error here.
        try {
            val response = chatApiClient.getChannels(socketId, channelName)
            val pusherAuthToken = extractToken(response)
            return AuthResult.Success(pusherAuthToken)
        } catch (tr: Throwable) {
            return AuthResult.Error("Failed to retrieve Authentication token from Northwind API: ${tr.message}")
        }
    }

    private fun extractToken(response: Map<String, RealtimeChannelApi>): String {
        // Only the first entry of the response map is read; an empty map makes first() throw,
        // which authenticate reports as an Error.
        val channelApi = response.values.first()
        val status = channelApi.status

        return if (status == 200) {
            val realtimeChannelData = channelApi.data
            MoshiJsonConverter.getConverter(RealtimeChannelDataApi::class.java)
                .toJson(realtimeChannelData)

        } else {
            throw Throwable("Channel subscription failed with error code: $status")
        }
    }

    sealed class AuthResult {
        data class Success(val token: String) : AuthResult()
        data class Error(val message: String) : AuthResult()
    }

    companion object
}
