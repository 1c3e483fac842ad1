/*
 * Declares the Retrofit interface for the Beacon HTTP API and builds its implementation. Relative
 * paths resolve against the base URL in the companion, with {beaconId} and the other segments
 * filled from the matching arguments, while the @Url methods take an address directly. Every
 * method with a header parameter takes the complete Authorization value as a plain string, so
 * callers must build it. Typed results are decoded by Moshi, while Call<Void> and
 * Call<ResponseBody> leave the status or raw body to the caller. Transport is handled by the
 * OkHttpClient passed to createService.
 */
package com.melvinia.beacon.internal.ui.api

import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconPushDevice
import com.melvinia.beacon.internal.core.model.BeaconPushToken
import com.melvinia.beacon.internal.ui.model.BeaconAgentsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversation
import com.melvinia.beacon.internal.ui.model.BeaconConversationBody
import com.melvinia.beacon.internal.ui.model.BeaconConversationReplyBody
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsCountApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomFieldApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomerBody
import com.melvinia.beacon.internal.ui.model.BeaconCustomerStatusApi
import com.melvinia.beacon.internal.ui.model.TokenApi
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

internal interface BeaconUiApiService {

    @GET
    fun beacon(@Url url: String): Call<BeaconConfig>

    /**
     * Follows the same absolute-or-relative rule as beacon.
     */
    @GET
    fun agents(@Url url: String): Call<BeaconAgentsApi>

    /**
     * Unlike the other beaconId paths, this request carries no Authorization header.
     */
    @GET("{beaconId}/fields/contact-form")
    fun customFields(@Path("beaconId") beaconId: String): Call<BeaconCustomFieldApi>

    @GET("{beaconId}/conversations/count")
    fun conversationsCount(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String
    ): Call<BeaconConversationsCountApi>

    /**
     * The page is sent as a query parameter: beaconId abc and page 2 request
     * abc/conversations?page=2 under the base URL.
     */
    @GET("{beaconId}/conversations")
    fun conversations(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Query("page") page: Int
    ): Call<BeaconConversationsApi>

    @GET("{beaconId}/conversations/{conversationId}")
    fun conversation(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String
    ): Call<BeaconConversation>

    /**
     * Threads are paged the same way as the conversation list.
     */
    @GET("{beaconId}/conversations/{conversationId}/threads")
    fun conversationThreads(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Query("page") page: Int
    ): Call<BeaconConversationThreadsApi>

    /**
     * Call<Void> means only the HTTP status matters, and Retrofit discards any response body.
     */
    @POST("{beaconId}/conversations")
    fun createConversation(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Body body: BeaconConversationBody
    ): Call<Void>

    @POST("{beaconId}/conversations/{conversationId}/reply")
    fun sendReply(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Body body: BeaconConversationReplyBody
    ): Call<Void>

    /**
     * The request is sent as multipart/form-data, and the single part carries its own name and
     * content type.
     */
    @Multipart
    @POST("{beaconId}/attachments")
    fun uploadAttachment(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Part file: MultipartBody.Part
    ): Call<ResponseBody>

    @DELETE("{beaconId}/attachments/{attachmentId}")
    fun deleteAttachment(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("attachmentId") attachmentId: String
    ): Call<ResponseBody>

    @GET("{beaconId}/attachments/{attachmentId}")
    fun downloadAttachment(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("attachmentId") attachmentId: String
    ): Call<ResponseBody>

    /**
     * Thread attachments are addressed under their conversation, unlike the beacon-level
     * attachments above.
     */
    @GET("{beaconId}/conversations/{conversationId}/attachments/{attachmentId}")
    fun downloadThreadAttachment(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Path("attachmentId") attachmentId: String
    ): Call<ResponseBody>

    /**
     * The customer body is sent with PUT, and the reply is decoded as a customer status object.
     */
    @PUT("{beaconId}/customers")
    fun identifyCustomer(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Body body: BeaconCustomerBody
    ): Call<BeaconCustomerStatusApi>

    /**
     * The appId argument fills the {vendorId} segment, because the annotation's name decides the
     * placement and the parameter name does not.
     */
    @PUT("{beaconId}/mobile-apps/{vendorId}/push-tokens/{deviceId}")
    fun registerPushToken(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("vendorId") appId: String,
        @Path("deviceId") deviceId: String,
        @Body body: BeaconPushToken
    ): Call<ResponseBody>

    @PUT("{beaconId}/conversations/{conversationId}/mobile-subscriber")
    fun subscribeToConversation(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Body body: BeaconPushDevice
    ): Call<ResponseBody>

    /**
     * deviceId and name travel as query parameters, which Retrofit URL-encodes.
     */
    @GET("{beaconId}/chat/token")
    fun chatToken(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Query("deviceId") deviceId: String,
        @Query("name") name: String
    ): Call<TokenApi>

    /**
     * This sends no Authorization header, unlike the path-based downloads above.
     */
    @GET
    fun downloadAttachment(@Url url: String): Call<ResponseBody>

    companion object {
        // The base URL ends in a slash, which Retrofit requires when it has a path, so relative
        // endpoints are appended after v1/.
        private const val BASE_URL = "https://api.support.example/v1/"

        // Each call builds a fresh Retrofit instance and service proxy, so the result is meant to
        // be kept rather than rebuilt per request.
        fun createService(okHttpClient: OkHttpClient): BeaconUiApiService {
            return Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create())
                .build()
                .create(BeaconUiApiService::class.java)
        }
    }
}
