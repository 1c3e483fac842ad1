/*
 * Declares the Retrofit endpoints for beacon docs: article search, single-article fetch, and
 * suggestions fetched from an absolute URL the caller supplies. The companion factory builds the
 * OkHttp client with fixed timeouts, adds the logging and Stetho interceptors only when
 * Beacon.logsEnabled() is true, and plugs in Moshi for JSON decoding. Callers get back Call
 * objects and decide how to execute them.
 */
package com.melvinia.beacon.internal.core.api

import com.facebook.stetho.okhttp3.StethoInterceptor
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionsApi
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface BeaconApiService {

    @GET("{beaconId}/docs/articles")
    fun search(@Path("beaconId") beaconId: String, @Query("query") query: String): Call<BeaconArticleSearchApi>

    @GET("{beaconId}/docs/articles/{articleId}")
    fun article(@Path("beaconId") beaconId: String, @Path("articleId") articleId: String): Call<BeaconArticle>

    @GET
    fun suggestions(@Url url: String): Call<BeaconArticlesSuggestionsApi>

    companion object Factory {
        val DEFAULT_CONNECT_TIMEOUT = 15L
        val DEFAULT_READ_WRITE_TIMEOUT = 15L
        val BASE_URL = "https://beaconapi.example/v1/"

        fun create(): BeaconApiService {
            val httpClient = OkHttpClient.Builder()
                    .connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(DEFAULT_READ_WRITE_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(DEFAULT_READ_WRITE_TIMEOUT, TimeUnit.SECONDS)

            // Logging is checked only once, when create() runs, so turning logs on or off later
            // does not affect a service that is already built. BASIC logs request and response
            // lines but not bodies.
            if (Beacon.logsEnabled()) {
                val httpLoggingInterceptor = HttpLoggingInterceptor()
                httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC
                httpClient.addInterceptor(httpLoggingInterceptor)
                httpClient.addNetworkInterceptor(StethoInterceptor())
            }
            val retrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(httpClient.build())
                    .addConverterFactory(MoshiConverterFactory.create())
                    .build()

            return retrofit.create(BeaconApiService::class.java)
        }
    }
}
