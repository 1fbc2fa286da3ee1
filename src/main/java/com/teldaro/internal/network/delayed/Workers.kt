/*
 * Each worker class binds one QueueableItem subclass to its work-data key and to the NetworkClient
 * call that replays it. DelayedRequestWorker does the shared decoding and network setup, and maps
 * the ApiResult to a WorkManager Result.
 */
package com.teldaro.internal.network.delayed

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.teldaro.internal.network.ApiResult
import com.teldaro.internal.network.NetworkClient
import com.teldaro.internal.network.SdkSettings
import com.teldaro.internal.network.requests.DelayedEvents
import com.teldaro.internal.network.requests.DelayedSurveyHistory

/**
 * Replays one queued request, read back as JSON under the key DelayedRequestScheduler wrote it.
 * A failure that may pass later (network, server error) asks WorkManager to retry.
 */
internal abstract class DelayedRequestWorker<T : QueueableItem>(
        context: Context,
        params: WorkerParameters,
        private val type: Class<T>,
        private val workDataKey: String
) : CoroutineWorker(context, params) {

    /**
     * Returns the call's ApiResult; doWork chooses retry, failure or success from it alone.
     */
    abstract suspend fun replay(client: NetworkClient, item: T): ApiResult<*>

    override suspend fun doWork(): Result {
        // A missing key or a JSON null fails the work for good, as retrying could not bring the
        // data back.
        val item = inputData.getString(workDataKey)?.let { SdkSettings.moshi.adapter(type).fromJson(it) }
                ?: return Result.failure()
        // Makes apiService usable even when configure has not run in this process; once the API
        // exists this returns at once.
        SdkSettings.loadNetwork(applicationContext)
        // Example: an I/O error or a 502 retries, a 400 fails, and Success or EmptyResult
        // succeeds.
        return when (val result = replay(NetworkClient(), item)) {
            is ApiResult.NetworkError -> Result.retry()
            is ApiResult.HttpError ->
                if (result.errorType() == ApiResult.HttpError.ErrorType.SERVER_ERROR) Result.retry() else Result.failure()
            else -> Result.success()
        }
    }
}

/**
 * Each key string must match the one DelayedRequestScheduler stores the item under, or doWork
 * finds no data and fails.
 */
internal class EventWorker(context: Context, params: WorkerParameters) :
        DelayedRequestWorker<QueueableEvent>(context, params, QueueableEvent::class.java, "eventWorkData") {
    /**
     * The single queued event goes out as a one-element DelayedEvents batch.
     */
    override suspend fun replay(client: NetworkClient, item: QueueableEvent) =
            client.sendDelayedEvents(DelayedEvents(listOf(item.event)), item.metadata())
}

internal class SurveyAnswerWorker(context: Context, params: WorkerParameters) :
        DelayedRequestWorker<QueueableSurveyAnswer>(context, params, QueueableSurveyAnswer::class.java, "surveyAnswerWorkData") {
    override suspend fun replay(client: NetworkClient, item: QueueableSurveyAnswer) =
            client.sendSurveyAnswer(item.answer, item.metadata())
}

internal class SurveyHistoryWorker(context: Context, params: WorkerParameters) :
        DelayedRequestWorker<QueueableSurveyHistory>(context, params, QueueableSurveyHistory::class.java, "surveyHistoryWorkData") {
    /**
     * Likewise wraps the one history entry in a one-element list.
     */
    override suspend fun replay(client: NetworkClient, item: QueueableSurveyHistory) =
            client.sendDelayedSurveyHistory(DelayedSurveyHistory(listOf(item.history)), item.metadata())
}

internal class VisitorAttributeWorker(context: Context, params: WorkerParameters) :
        DelayedRequestWorker<QueueableVisitorAttribute>(context, params, QueueableVisitorAttribute::class.java, "visitorAttributeWorkData") {
    override suspend fun replay(client: NetworkClient, item: QueueableVisitorAttribute) =
            client.sendAttribute(item.name, item.value, item.metadata())
}

internal class ErrorWorker(context: Context, params: WorkerParameters) :
        DelayedRequestWorker<QueueableError>(context, params, QueueableError::class.java, "errorWorkData") {
    override suspend fun replay(client: NetworkClient, item: QueueableError) =
            client.sendRecordError(item.recordError, item.metadata())
}
