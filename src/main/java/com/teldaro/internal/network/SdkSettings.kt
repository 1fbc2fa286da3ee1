/*
 * Holds the process-wide state that every request reads, in one object whose fields start unset.
 * loadNetwork must run before apiService, and loadStorage before delayedRequestScheduler gives a
 * value. Environment and token may change at any time, since the interceptor reads them on each
 * request.
 */
package com.teldaro.internal.network

import android.content.Context
import androidx.work.WorkManager
import com.squareup.moshi.Moshi
import com.teldaro.R
import com.teldaro.internal.network.delayed.DelayedRequestScheduler
import java.util.UUID
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * What the requests need: the app's environment and key, this session, the visitor's token, the
 * survey server's API and the delayed request scheduler.
 */
internal object SdkSettings {
    /**
     * Returns the object itself, so SdkSettings.instance and SdkSettings are the same.
     */
    val instance: SdkSettings
        get() = this

    val moshi: Moshi = Moshi.Builder().build()

    private var environment: String? = null
    private var appKey: String = ""
    private var sessionId: UUID? = null
    private var visitorUUID: String? = null
    private var token: String? = null
    private var service: ApiService? = null
    private var scheduler: DelayedRequestScheduler? = null

    fun setEnvironment(environment: String) {
        this.environment = environment
    }

    fun environment(): String? = environment

    /**
     * Starts a session for the app.
     */
    fun init(context: Context) {
        appKey = context.packageName
        // Every init draws a new random session, so requests queued before a second init keep the
        // older session id.
        sessionId = UUID.randomUUID()
    }

    /**
     * Builds the API once, on the base URL that the app's `teldaro_base_url` string gives.
     */
    fun loadNetwork(context: Context) {
        // Later calls, even with another context, keep the first client and base URL.
        if (service != null) return
        val client = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val request = chain.request().newBuilder()
                    environment?.let { request.header(ApiService.ENVIRONMENT, it) }
                    // A request that already names Authorization keeps its own value; others get
                    // the stored token, or no token while it is null.
                    token?.takeIf { chain.request().header(ApiService.AUTHORIZATION) == null }
                            ?.let { request.header(ApiService.AUTHORIZATION, it) }
                    chain.proceed(request.build())
                }
                .build()
        service = Retrofit.Builder()
                .baseUrl(context.getString(R.string.teldaro_base_url))
                .client(client)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
                .create(ApiService::class.java)
    }

    /**
     * Requests that could not be sent are stored as WorkManager work until they are replayed.
     */
    fun loadStorage(context: Context) {
        scheduler = DelayedRequestScheduler(context, WorkManager.getInstance(context))
    }

    fun getVisitorIdentifierString(): String = visitorUUID ?: ""

    /**
     * Numeric only: a visitorUUID of "42" gives 42, and one in UUID form gives null.
     */
    fun getVisitorIdentifier(): Int? = visitorUUID?.toIntOrNull()

    fun getToken(): String? = token

    fun setToken(visitorUUID: String?, token: String?) {
        this.visitorUUID = visitorUUID
        this.token = token
    }

    /**
     * Forgets the visitor and token but keeps the session, app key, environment and the built API.
     */
    fun clear() {
        setToken(null, null)
    }

    fun apiService(): ApiService = checkNotNull(service) { "The network is loaded by configure" }

    fun delayedRequestScheduler(): DelayedRequestScheduler? = scheduler

    fun appKey(): String = appKey

    fun sessionId(): UUID? = sessionId
}
