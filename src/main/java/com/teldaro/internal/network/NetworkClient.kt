/*
 * Sends SDK traffic (config, authorization, attributes, events, survey answers and history, error
 * reports) through an ApiService, wrapping each call in runWithRetry or safeApiCall so callers get
 * an ApiResult instead of an exception. Some calls, after a failed send, hand a Queueable copy of
 * their payload to the delayed request scheduler. The metadata-taking variants send such payloads
 * with the user and session ids from a RequestMetadata, not with the current session. Nothing is
 * queued when the scheduler is null.
 */
package com.teldaro.internal.network

import android.util.Base64
import com.teldaro.core.util.time.DurationUtils
import com.teldaro.internal.network.delayed.QueueableError
import com.teldaro.internal.network.delayed.QueueableEvent
import com.teldaro.internal.network.delayed.QueueableItem
import com.teldaro.internal.network.delayed.QueueableSurveyAnswer
import com.teldaro.internal.network.delayed.QueueableSurveyHistory
import com.teldaro.internal.network.delayed.QueueableVisitorAttribute
import com.teldaro.internal.network.delayed.RequestMetadata
import com.teldaro.internal.network.requests.Attribute
import com.teldaro.internal.network.requests.DelayedEvents
import com.teldaro.internal.network.requests.DelayedSurveyHistory
import com.teldaro.internal.network.requests.Event
import com.teldaro.internal.network.requests.Metadata
import com.teldaro.internal.network.requests.RecordError
import com.teldaro.internal.network.requests.RecordErrorDetails
import com.teldaro.internal.network.requests.SurveyAnswer
import com.teldaro.internal.network.requests.SurveyHistory
import com.teldaro.internal.network.requests.User
import com.teldaro.internal.network.responses.Authorization
import com.teldaro.internal.network.responses.Config
import com.teldaro.internal.network.responses.Survey
import java.nio.charset.StandardCharsets
import java.util.Arrays

/**
 * The service defaults to the SDK-wide ApiService. retryCount and timeoutMillis are passed only by
 * fetchConfig and both branches of authorize; the other runWithRetry calls use that function's own
 * defaults.
 */
internal class NetworkClient(
        private val service: ApiService = SdkSettings.instance.apiService(),
        private val retryCount: Int = 2,
        private val timeoutMillis: Long = 5000
) {

    suspend fun fetchConfig() =
            runWithRetry(retryCount, timeoutMillis) { service.fetchConfig() }

    /**
     * Unlike authorize, this passes no retry count or timeout, so runWithRetry's defaults apply.
     */
    suspend fun authorizeOnce(user: User) =
            runWithRetry { service.authorizeUser(user) }

    /**
     * refresh picks the reauthorize endpoint; both paths share the same retry count and timeout.
     */
    suspend fun authorize(user: User, refresh: Boolean) =
            if (refresh) {
                runWithRetry(retryCount, timeoutMillis) { service.reauthorize(user) }
            } else {
                runWithRetry(retryCount, timeoutMillis) { service.authorize(user) }
            }

    /**
     * The queued copy carries a fresh RequestMetadata, so a later resend can use ids captured now.
     */
    suspend fun sendVisitorAttribute(
            name: String,
            value: Any?
    ) = safeApiCall { service.sendVisitorAttribute(name, Attribute(value)) }
            .also { enqueueResult(it, QueueableVisitorAttribute(name, value, RequestMetadata())) }

    /**
     * Takes its ids from the given metadata, so a queued attribute keeps the user and session it
     * was recorded under.
     */
    suspend fun sendAttribute(
            name: String,
            value: Any?,
            metadata: RequestMetadata
    ) = safeApiCall {
        service.sendAttribute(
                name,
                Attribute(value),
                metadata.userId(),
                metadata.sessionId()
        )
    }

    suspend fun sendEvent(
            event: Event,
            mayQueue: Boolean
    ): ApiResult<Survey> {
        // Built before the branch so both the deferred path and the failure path enqueue the same
        // item.
        val queueable = QueueableEvent(event, RequestMetadata())

        return if (mayQueue) {
            // The event is sent later by the delayed request scheduler.
            SdkSettings.instance.delayedRequestScheduler()
                    ?.enqueue(queueable)

            // No request is made here, so the caller never receives a Survey on this path.
            ApiResult.EmptyResult
        } else {
            // On a server or network error, the same event is queued for a later attempt.
            runWithRetry { service.sendEvent(event) }
                    .also {
                        enqueueResult(it, queueable)
                    }
        }
    }

    suspend fun sendDelayedEvents(events: DelayedEvents, metadata: RequestMetadata) = runWithRetry {
        service.sendDelayedEvents(
                events,
                metadata.userId(),
                metadata.sessionId()
        )
    }

    /**
     * A null survey id in the metadata is sent as 0.
     */
    suspend fun sendDelayedSurveyHistory(surveyHistory: DelayedSurveyHistory, metadata: RequestMetadata) = safeApiCall {
        service.sendDelayedSurveyHistory(
                metadata.surveyId() ?: 0,
                surveyHistory,
                metadata.userId(),
                metadata.sessionId()
        )
    }

    suspend fun submitSurveyAnswer(
            surveyId: Int,
            body: SurveyAnswer,
            auth: String,
            appKey: String
    ) = safeApiCall { service.submitSurveyAnswer(body, auth, appKey) }
            .also {
                // surveyId reaches only the queued metadata; the live request identifies the
                // survey through body, auth and appKey.
                enqueueResult(it, QueueableSurveyAnswer(body, RequestMetadata(surveyId)))
            }

    suspend fun sendSurveyAnswer(
            body: SurveyAnswer,
            metadata: RequestMetadata
    ) = safeApiCall {
        service.submitAnswer(
                body,
                metadata.userId(),
                metadata.sessionId(),
                metadata.appKey()
        )
    }

    suspend fun submitSurveyHistory(
            surveyId: Int,
            body: SurveyHistory,
            auth: String,
            appKey: String
    ) = safeApiCall { service.submitSurveyHistory(surveyId, body, auth, appKey) }
            .also {
                enqueueResult(it, QueueableSurveyHistory(body, RequestMetadata(surveyId)))
            }

    suspend fun fetchSurvey(
            auth: String,
            surveyId: Int
    ) =
            runWithRetry { service.fetchSurvey(auth = auth, surveyId = surveyId) }

    /**
     * Records an error report for the throwable through recordError.
     */
    fun logThrowable(
        throwable: Throwable,
        cause: String = ""
    ) {
        // These fallbacks survive if reading the throwable fails. A null message keeps "Empty
        // message".
        var message = "Empty message"
        var stack = ""

        try {
            message = throwable.message ?: message
            stack = Arrays.toString(throwable.stackTrace)
        } catch (e: Exception) {
            // A failure while reading the stack trace keeps whatever message was already read.
            stack = "Empty stack"
        } finally {
            // In finally, so an error is recorded even when reading the throwable throws.
            recordError(
                message,
                stack,
                cause
            )
        }
    }

    /**
     * Only queues the report for the scheduler and returns EmptyResult at once. With no scheduler
     * the report is dropped.
     */
    fun recordError(
            message: String,
            stack: String,
            cause: String = "",
            callSite: String = "",
            metadata: Metadata = Metadata()) : ApiResult<Unit> {
        // Supplies the environment and visitor ids; a second RequestMetadata goes to the queued
        // item.
        val requestMetadata = RequestMetadata()
        val queueable = QueueableError(
                RecordError(
                        requestMetadata.environmentId(),
                        requestMetadata.visitorId(),
                        SdkSettings.instance.sessionId().toString(),
                        RecordErrorDetails(
                                message,
                                stack,
                                cause,
                                callSite
                        ),
                        metadata
                ), RequestMetadata()
        )

        SdkSettings.instance.delayedRequestScheduler()
                ?.enqueue(queueable)

        return ApiResult.EmptyResult
    }

    /**
     * The encoder parameter replaces Base64Encoder, so other encodings can be supplied.
     */
    suspend fun sendRecordError(
            recordError: RecordError,
            metadata: RequestMetadata,
            encoder: (String) -> String = Base64Encoder()
    ) = safeApiCall {
        // The fixed id is built from the platform name and encoded before it is passed to
        // sendRecordError.
        val id = "teldaro-${DurationUtils.platformName()}-error"
        service.sendRecordError(recordError, metadata.userId(), encoder(id))
    }

    // Server errors and network failures are queued to be sent again later.
    private fun <T> enqueueResult(result: ApiResult<T>, toQueue: QueueableItem) {
        // Success and any other result (such as EmptyResult) queue nothing. An HttpError is queued
        // only when it is a SERVER_ERROR, so other error types are not retried. A NetworkError is
        // always queued.
        when (result) {
            is ApiResult.Success -> {}
            is ApiResult.HttpError -> {
                if (result.errorType() == ApiResult.HttpError.ErrorType.SERVER_ERROR) {
                    SdkSettings.instance.delayedRequestScheduler()
                            ?.enqueue(toQueue)
                }
            }
            is ApiResult.NetworkError -> {
                SdkSettings.instance.delayedRequestScheduler()
                        ?.enqueue(toQueue)
            }
            else -> {}
        }
    }

    /**
     * NO_WRAP keeps the encoded text on one line with no line terminators.
     */
    private class Base64Encoder : (String) -> String {
        override fun invoke(string: String): String =
                Base64.encodeToString(
                        string.toByteArray(StandardCharsets.UTF_8),
                        Base64.NO_WRAP
                )
    }
}
