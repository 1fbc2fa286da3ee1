/*
 * Turns suspend network calls into a closed set of outcomes instead of exceptions. safeApiCall
 * classifies one try, runWithRetry repeats it under a per-try timeout, and the delayed workers
 * branch on the subclass and errorType to retry or give up.
 */
package com.teldaro.internal.network

import com.teldaro.internal.network.responses.ErrorResponse
import java.io.IOException
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.HttpException

internal sealed class ApiResult<out T> {
    data class Success<out T>(val value: T) : ApiResult<T>()

    data class NetworkError(val cause: Throwable) : ApiResult<Nothing>()

    data class HttpError(val code: Int, val response: ErrorResponse?) : ApiResult<Nothing>() {
        enum class ErrorType { CLIENT_ERROR, SERVER_ERROR }

        /**
         * Codes of 500 and up are SERVER_ERROR and all others CLIENT_ERROR, so a 503 is retried
         * and a 404 or 429 is not.
         */
        fun errorType() = if (code >= 500) ErrorType.SERVER_ERROR else ErrorType.CLIENT_ERROR
    }

    /**
     * Returned only when runWithRetry makes no try, which happens for a negative retryCount
     * because 0..-1 is empty.
     */
    object EmptyResult : ApiResult<Nothing>()
}

/**
 * An HTTP error status becomes HttpError with the server's error body, an I/O failure NetworkError.
 */
internal suspend fun <T> safeApiCall(call: suspend () -> T): ApiResult<T> =
        try {
            ApiResult.Success(call())
        } catch (e: HttpException) {
            val body = e.response()?.errorBody()
            ApiResult.HttpError(e.code(), body?.let {
                // An error body that is absent or does not parse leaves response null instead of
                // failing the call.
                runCatching { SdkSettings.moshi.adapter(ErrorResponse::class.java).fromJson(it.source()) }.getOrNull()
            })
        } catch (e: IOException) {
            ApiResult.NetworkError(e)
        }

/**
 * Runs the call once, then up to retryCount more times while it fails on the network or with a
 * server error. Each try that takes longer than timeoutMillis is a NetworkError.
 */
internal suspend fun <T> runWithRetry(
        retryCount: Int = 0,
        timeoutMillis: Long = 10_000,
        call: suspend () -> T
): ApiResult<T> {
    var result: ApiResult<T> = ApiResult.EmptyResult
    for (attempt in 0..retryCount) {
        result = withTimeoutOrNull(timeoutMillis) { safeApiCall(call) }
                ?: ApiResult.NetworkError(IOException("no answer within $timeoutMillis ms"))
        // Example: with retryCount 2, a 503, then a timeout, then a 404 make three tries, and the
        // 404 is returned.
        val serverError = (result as? ApiResult.HttpError)?.errorType() == ApiResult.HttpError.ErrorType.SERVER_ERROR
        if (result !is ApiResult.NetworkError && !serverError) break
    }
    return result
}
