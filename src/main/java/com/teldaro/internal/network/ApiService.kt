/*
 * Declares the survey server's HTTP calls, which SdkSettings.loadNetwork turns into an
 * implementation through Retrofit. Each call throws HttpException on a non-2xx status, which
 * safeApiCall maps to HttpError.
 */
package com.teldaro.internal.network

import com.teldaro.internal.network.requests.Attribute
import com.teldaro.internal.network.requests.DelayedEvents
import com.teldaro.internal.network.requests.DelayedSurveyHistory
import com.teldaro.internal.network.requests.Event
import com.teldaro.internal.network.requests.RecordError
import com.teldaro.internal.network.requests.SurveyAnswer
import com.teldaro.internal.network.requests.SurveyHistory
import com.teldaro.internal.network.requests.User
import com.teldaro.internal.network.responses.Authorization
import com.teldaro.internal.network.responses.Config
import com.teldaro.internal.network.responses.Survey
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * The survey server's calls. Requests without an explicit Authorization get the stored token;
 * replayed requests name their visitor and session in headers instead.
 */
internal interface ApiService {
    @GET("config")
    suspend fun fetchConfig(): Config

    /**
     * The three authorize calls share one body type and one response type and differ only by path.
     */
    @POST("authorize")
    suspend fun authorize(@Body user: User): Authorization

    @POST("reauthorize")
    suspend fun reauthorize(@Body user: User): Authorization

    @POST("authorize/user")
    suspend fun authorizeUser(@Body user: User): Authorization

    /**
     * Same endpoint as sendAttribute; this form names no visitor or session and relies on the
     * stored token that the interceptor adds.
     */
    @PUT("attributes/{name}")
    suspend fun sendVisitorAttribute(@Path("name") name: String, @Body attribute: Attribute)

    /**
     * Retrofit leaves out a header whose value is null, so a missing visitor or session sends no
     * header for it.
     */
    @PUT("attributes/{name}")
    suspend fun sendAttribute(
            @Path("name") name: String,
            @Body attribute: Attribute,
            @Header(VISITOR) userId: String?,
            @Header(SESSION) sessionId: String?)

    @POST("events")
    suspend fun sendEvent(@Body event: Event): Survey

    @POST("events/delayed")
    suspend fun sendDelayedEvents(@Body events: DelayedEvents, @Header(VISITOR) userId: String?, @Header(SESSION) sessionId: String?)

    @POST("surveys/{surveyId}/history/delayed")
    suspend fun sendDelayedSurveyHistory(
            @Path("surveyId") surveyId: Int,
            @Body surveyHistory: DelayedSurveyHistory,
            @Header(VISITOR) userId: String?,
            @Header(SESSION) sessionId: String?)

    /**
     * An explicit auth value keeps the interceptor from adding the stored token, since it fills
     * Authorization only when a request has none; the same holds for submitSurveyHistory and
     * fetchSurvey.
     */
    @POST("answers")
    suspend fun submitSurveyAnswer(@Body body: SurveyAnswer, @Header(AUTHORIZATION) auth: String, @Header(APP_KEY) appKey: String)

    /**
     * Visitor, session and app key travel as headers here, so a replay can name the values saved
     * when the request was queued.
     */
    @POST("answers")
    suspend fun submitAnswer(
            @Body body: SurveyAnswer,
            @Header(VISITOR) userId: String?,
            @Header(SESSION) sessionId: String?,
            @Header(APP_KEY) appKey: String?)

    @POST("surveys/{surveyId}/history")
    suspend fun submitSurveyHistory(
            @Path("surveyId") surveyId: Int,
            @Body body: SurveyHistory,
            @Header(AUTHORIZATION) auth: String,
            @Header(APP_KEY) appKey: String)

    @GET("surveys/{surveyId}")
    suspend fun fetchSurvey(@Header(AUTHORIZATION) auth: String, @Path("surveyId") surveyId: Int): Survey

    @POST("errors")
    suspend fun sendRecordError(@Body recordError: RecordError, @Header(VISITOR) userId: String?, @Header("Error-Id") id: String)

    /**
     * Header names shared with SdkSettings' interceptor; no call here takes ENVIRONMENT, which the
     * interceptor adds to every request once an environment is set.
     */
    companion object {
        const val AUTHORIZATION = "Authorization"
        const val VISITOR = "Visitor"
        const val SESSION = "Session"
        const val APP_KEY = "App-Key"
        const val ENVIRONMENT = "Environment"
    }
}
