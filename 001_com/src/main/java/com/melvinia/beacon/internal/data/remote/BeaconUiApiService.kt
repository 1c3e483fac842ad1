/*
 * Declares the Retrofit HTTP API used by the beacon UI. Creator.create builds a Retrofit instance
 * on BuildConfig.BASE_API_URL with the given OkHttpClient and converter factory and generates the
 * implementation. Every endpoint is a suspend function. Relative paths are resolved against the
 * base URL with beaconId and other path segments filled in, while the @Url endpoints take a full
 * URL from the caller. Endpoints that return a model throw on a non-2xx status, while those
 * returning Response hand the status back for the caller to check.
 */
package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.converter.ConverterProvider
import com.melvinia.beacon.internal.core.api.BeaconApiService
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.RegisterPushTokenRequestBodyApi
import com.melvinia.beacon.internal.core.model.SubscribePushRequestBodyApi
import com.melvinia.beacon.internal.domain.model.AgentsApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.BeaconConversationsCountApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationBody
import com.melvinia.beacon.internal.domain.model.ConversationReplyBody
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.BeaconCustomFieldApi
import com.melvinia.beacon.internal.domain.model.BeaconCustomerBody
import com.melvinia.beacon.internal.domain.model.BeaconCustomerStatusApi
import com.melvinia.beacon.internal.ui.model.TokenApi
import com.melvinia.beacon.ui.BuildConfig
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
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

internal interface BeaconUiApiService : BeaconApiService {

    /**
     * Named companion, so the factory is reachable as BeaconUiApiService.create(...).
     */
    companion object Creator {
        fun create(okHttpClient: OkHttpClient, parser: ConverterProvider): BeaconUiApiService {
            // Only a converter factory is added, because suspend functions need no call adapter.
            // Each call to create builds a separate Retrofit instance.
            val retrofit = Retrofit.Builder()
                .baseUrl(BuildConfig.BASE_API_URL)
                .client(okHttpClient)
                .addConverterFactory(parser.converterFactory)
                .build()
            return retrofit.create(BeaconUiApiService::class.java)
        }
    }

    @GET
    suspend fun beacon(
        @retrofit2.http.Url url: String
    ): BeaconConfigApi

    @GET
    suspend fun agents(
        @retrofit2.http.Url url: String
    ): AgentsApi

    /**
     * No Authorization header is sent here, as with articleFeedback and anonymousChatToken.
     */
    @GET("{beaconId}/fields/contact-form")
    suspend fun customFields(
        @Path("beaconId") beaconId: String
    ): BeaconCustomFieldApi

    /**
     * Wrapped in Response, so an error status comes back as a value instead of an exception.
     */
    @GET("{beaconId}/conversations/count")
    suspend fun conversationsCount(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String
    ): Response<BeaconConversationsCountApi>

    /**
     * The page is sent as a query parameter; for example page 2 requests
     * {beaconId}/conversations?page=2.
     */
    @GET("{beaconId}/conversations")
    suspend fun conversations(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Query("page") page: Int
    ): BeaconConversationsApi

    @GET("{beaconId}/conversations/{conversationId}")
    suspend fun conversation(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String
    ): ConversationApi

    @GET("{beaconId}/conversations/{conversationId}/threads")
    suspend fun conversationThreads(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Query("page") page: Int
    ): ConversationThreadsApi

    /**
     * Marking as read is a GET, and Response<Void> discards any body while keeping the status.
     */
    @GET("{beaconId}/conversations/{conversationId}/threads/{threadId}/read")
    suspend fun markConversationThreadAsRead(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Path("threadId") threadId: String
    ): Response<Void>

    @POST("{beaconId}/conversations")
    suspend fun createConversation(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Body body: ConversationBody
    ): Response<Void>

    @POST("{beaconId}/conversations/{conversationId}/reply")
    suspend fun sendReply(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Body body: ConversationReplyBody
    ): Response<Void>

    @Multipart
    @POST("{beaconId}/attachments")
    suspend fun uploadAttachment(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Part file: MultipartBody.Part
    ): Response<Void>

    /**
     * The raw ResponseBody is returned unread, so the caller must consume and close it.
     */
    @GET("{beaconId}/attachments/{attachmentId}")
    suspend fun downloadAttachment(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("attachmentId") attachmentId: String
    ): ResponseBody

    @GET("{beaconId}/conversations/{conversationId}/attachments/{attachmentId}")
    suspend fun downloadThreadAttachment(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Path("attachmentId") attachmentId: String
    ): ResponseBody

    @PUT("{beaconId}/customers")
    suspend fun identifyCustomer(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Body body: BeaconCustomerBody
    ): BeaconCustomerStatusApi

    /**
     * The Kotlin parameter appId fills the {vendorId} segment.
     */
    @PUT("{beaconId}/mobile-apps/{vendorId}/push-tokens/{deviceId}")
    suspend fun registerPushToken(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("vendorId") appId: String,
        @Path("deviceId") deviceId: String,
        @Body body: RegisterPushTokenRequestBodyApi
    ): Response<ResponseBody>

    @PUT("{beaconId}/conversations/{conversationId}/mobile-subscriber")
    suspend fun subscribeToConversation(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Body requestBodyApi: SubscribePushRequestBodyApi
    ): Response<ResponseBody>

    /**
     * deviceId and name are sent as URL-encoded query parameters along with the Authorization
     * header.
     */
    @GET("{beaconId}/chat/token")
    suspend fun chatToken(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Query("deviceId") deviceId: String,
        @Query("name") name: String
    ): TokenApi

    @PUT("{beaconId}/docs/articles/{articleId}/feedback/{deviceId}")
    suspend fun articleFeedback(
        @Path("beaconId") beaconId: String,
        @Path("articleId") articleId: String,
        @Path("deviceId") deviceId: String,
        @Body feedback: ArticleFeedbackBodyApi
    ): Response<ResponseBody>

    /**
     * Overload of downloadAttachment that takes a full URL and sends no Authorization header.
     */
    @GET
    suspend fun downloadAttachment(
        @retrofit2.http.Url url: String
    ): ResponseBody

    /**
     * Unlike chatToken, this takes no Authorization header and no name.
     */
    @GET("{beaconId}/chat/anonymous/token")
    suspend fun anonymousChatToken(
        @Path("beaconId") beaconId: String,
        @Query("deviceId") deviceId: String
    ): TokenApi
}
