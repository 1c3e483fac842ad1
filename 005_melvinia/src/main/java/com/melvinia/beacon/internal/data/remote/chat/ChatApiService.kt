/*
 * Declares the chat backend's HTTP endpoints as a Retrofit interface, and create turns it into a
 * working client bound to the configured base URL. Each endpoint except availableAgents takes a
 * caller-built Authorization header value and a chat id in the path, so a caller needs both before
 * using any of them. Most calls are suspend functions returning Response, which leaves status
 * checks and error bodies to the caller; pusherAuth alone returns a Call.
 */
package com.melvinia.beacon.internal.data.remote.chat

import com.melvinia.beacon.converter.ConverterProvider
import com.melvinia.beacon.ui.BuildConfig
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

internal interface ChatApiService {

    /**
     * Unlike the chat calls, this sends no Authorization header; the beacon is picked by path and
     * the device by the deviceId query parameter.
     */
    @GET("v2/beacon/{beaconId}/agents")
    suspend fun availableAgents(
        @Path("beaconId") beaconId: String,
        @Query("deviceId") deviceId: String
    ): Response<AgentsApi>

    /**
     * Uses PUT with a chat id chosen by the caller, as addMessage does with the message id.
     */
    @PUT("v1/chats/{chatId}")
    suspend fun startChat(
        @Header("Authorization") header: String,
        @Path("chatId") chatId: String,
        @Body body: StartChatRequestBodyApi
    ): Response<ChatEnvelopeApi>

    @GET("v1/chats/{chatId}")
    suspend fun getChat(
        @Header("Authorization") header: String,
        @Path("chatId") chatId: String
    ): Response<ChatEnvelopeApi>

    @PUT("v1/chats/{chatId}/messages/{messageId}")
    suspend fun addMessage(
        @Header("Authorization") header: String,
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String,
        @Body body: AddMessageRequestBodyApi
    ): Response<ChatEnvelopeApi>

    /**
     * Uploads one multipart part per call and answers with a single event rather than the chat
     * envelope.
     */
    @POST("v1/chats/{chatId}/attachments")
    @Multipart
    suspend fun addAttachments(
        @Header("Authorization") header: String,
        @Path("chatId") chatId: String,
        @Part file: MultipartBody.Part
    ): Response<ChatEventApi>

    @PUT("v1/chats/{chatId}/leave")
    suspend fun endChat(
        @Header("Authorization") header: String,
        @Path("chatId") chatId: String
    ): Response<ChatEnvelopeApi>

    @GET("v1/chats/{chatId}/events/{eventId}")
    suspend fun getChatEvent(
        @Header("Authorization") header: String,
        @Path("chatId") chatId: String,
        @Path("eventId") eventId: String
    ): Response<ChatEventApi>

    /**
     * Pages are fetched one at a time through the page query parameter.
     */
    @GET("v1/chats/{chatId}/events")
    suspend fun getChatEvents(
        @Header("Authorization") header: String,
        @Path("chatId") chatId: String,
        @Query("page") page: Int
    ): Response<ChatEventsResponseApi>

    /**
     * Not a suspend function, so the caller must execute or enqueue the returned Call; its body
     * maps string keys to channel entries.
     */
    @POST("v1/pusher/auth")
    fun pusherAuth(
        @Header("Authorization") header: String,
        @Body body: RequestBody
    ): Call<MutableMap<String, RealtimeChannelApi>>

    @PUT("v1/chats/{chatId}/beacon-closed")
    suspend fun sendBeaconClosedEvent(
        @Header("Authorization") header: String,
        @Path("chatId") chatId: String
    ): Response<UserApi>

    @GET("v1/chats/{chatId}/events/count")
    suspend fun getCount(
        @Header("Authorization") header: String,
        @Path("chatId") chatId: String
    ): Response<ChatCountApi>

    @PUT("v1/chats/{chatId}/rating")
    suspend fun rateChat(
        @Header("Authorization") header: String,
        @Path("chatId") chatId: String,
        @Body chatRatingBody: ChatRatingRequestBodyApi
    ): Response<Unit>

    companion object {
        // The base URL is the BASE_CHAT_API_URL setting. Timeouts and interceptors come from the
        // okHttpClient passed in.
        fun create(okHttpClient: OkHttpClient, parser: ConverterProvider): ChatApiService {
            // Request and response bodies go through the converter factory taken from parser, so
            // the JSON mapping is decided there.
            val retrofit = Retrofit.Builder()
                .baseUrl(BuildConfig.BASE_CHAT_API_URL)
                .client(okHttpClient)
                .addConverterFactory(parser.converterFactory)
                .build()
            return retrofit.create(ChatApiService::class.java)
        }
    }
}
