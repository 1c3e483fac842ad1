/*
 * Declares the Retrofit HTTP interface for a beacon's chat service: listing the agents available
 * to a beacon and device, starting and leaving a chat, and fetching one chat event. Each method
 * returns an unexecuted Retrofit Call, so the caller decides when and how to run it. Instances
 * come from the companion's create, which binds the interface to a fixed base URL, the supplied
 * OkHttp client and Moshi JSON conversion.
 */
package com.melvinia.beacon.internal.api

import com.melvinia.beacon.internal.model.AgentsApi
import com.melvinia.beacon.internal.model.ChatEnvelope
import com.melvinia.beacon.internal.model.ChatEvent
import com.melvinia.beacon.internal.model.StartChatBody
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

internal interface BeaconChatApiService {

    @GET("v2/beacon/{beaconId}/agents")
    fun availableAgents(
            @Path("beaconId") beaconId: String,
            @Query("deviceId") deviceId: String
    ): Call<AgentsApi>

    /**
     * The caller supplies chatId in the path, and the Authorization value is sent exactly as
     * given, so any scheme prefix must already be in it.
     */
    @PUT("v1/chats/{chatId}")
    fun startChat(
            @Header("Authorization") header: String,
            @Path("chatId") chatId: String,
            @Body body: StartChatBody
    ): Call<ChatEnvelope>

    @PUT("v1/chats/{chatId}/leave")
    fun endChat(
            @Header("Authorization") header: String,
            @Path("chatId") chatId: String
    ): Call<ChatEnvelope>

    @GET("v1/chats/{chatId}/events/{eventId}")
    fun getChatEvent(
            @Header("Authorization") header: String,
            @Path("chatId") chatId: String,
            @Path("eventId") eventId: String
    ): Call<ChatEvent>


    companion object Creator {
        private const val baseUrl = "https://chatapi.service.example/"
        // Method paths are relative and resolve against baseUrl; Retrofit requires that base to
        // end in a slash.
        fun create(okHttpClient: OkHttpClient): BeaconChatApiService =
                Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .client(okHttpClient)
                        .addConverterFactory(MoshiConverterFactory.create())
                        .build()
                        .create(BeaconChatApiService::class.java)
    }
}
