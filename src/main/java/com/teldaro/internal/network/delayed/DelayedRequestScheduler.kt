/*
 * Turns each queueable request into a one-time WorkManager job that waits for a network
 * connection, carries the request's JSON under a key chosen by its type, and is tagged by type.
 * Before anything is serialized, enforceQueueLimit cancels live jobs of the same tag, fewest
 * attempts first, until no more than maxPendingRequests remain. If building or enqueueing the job
 * throws, the request is dropped. An error job describing the failure is enqueued in its place,
 * and the id of that job is returned instead.
 */
package com.teldaro.internal.network.delayed

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.squareup.moshi.Moshi
import com.teldaro.internal.network.SdkSettings
import com.teldaro.internal.network.requests.RecordError
import com.teldaro.internal.network.requests.RecordErrorDetails
import java.util.Arrays
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.abs

internal class DelayedRequestScheduler(private val context: Context, private val workManager: WorkManager) {

    /**
     * Applied per tag and counting only ENQUEUED and RUNNING jobs; trimming runs before the new
     * job is added, so a tag can afterwards hold one more than this.
     */
    private val maxPendingRequests = 25

    fun enqueue(queueableRequest: QueueableItem): UUID {
        val eventTag = context.packageName + ".teldaRoEvents"
        val surveyAnswerTag = context.packageName + ".teldaRoSurveyAnswer"
        val surveyHistoryTag = context.packageName + ".teldaRoSurveyHistory"
        val visitorAttributeTag = context.packageName + ".teldaRoVisitorAttribute"
        val errorTag = context.packageName + ".teldaRoError"
        // This when and the ones below have no else branch, so as expressions they compile only
        // because these five types cover every QueueableItem.
        val tag = when (queueableRequest) {
            is QueueableEvent -> eventTag
            is QueueableSurveyAnswer -> surveyAnswerTag
            is QueueableSurveyHistory -> surveyHistoryTag
            is QueueableVisitorAttribute -> visitorAttributeTag
            is QueueableError -> errorTag
        }
        // Trimming happens before serialization and enqueueing, so older jobs are cancelled even
        // when this request ends up dropped in the catch block.
        enforceQueueLimit(tag, maxPendingRequests)

        val moshi = Moshi.Builder().build()
        // Each branch asks for the adapter of the concrete class, so the JSON holds that type's
        // own fields rather than only those of QueueableItem.
        val workDataString = when (queueableRequest) {
            is QueueableEvent -> {
                val jsonAdapter = moshi.adapter(QueueableEvent::class.java)
                jsonAdapter.toJson(queueableRequest)
            }
            is QueueableSurveyAnswer -> {
                val jsonAdapter = moshi.adapter(QueueableSurveyAnswer::class.java)
                jsonAdapter.toJson(queueableRequest)
            }
            is QueueableSurveyHistory -> {
                val jsonAdapter = moshi.adapter(QueueableSurveyHistory::class.java)
                jsonAdapter.toJson(queueableRequest)
            }
            is QueueableVisitorAttribute -> {
                val jsonAdapter = moshi.adapter(QueueableVisitorAttribute::class.java)
                jsonAdapter.toJson(queueableRequest)
            }
            is QueueableError -> {
                val jsonAdapter = moshi.adapter(QueueableError::class.java)
                jsonAdapter.toJson(queueableRequest)
            }
        }

        // The worker for each type reads its JSON back under this same key, so the two must stay
        // in step.
        val workDataKey = when (queueableRequest) {
            is QueueableEvent -> "eventWorkData"
            is QueueableSurveyAnswer -> "surveyAnswerWorkData"
            is QueueableSurveyHistory -> "surveyHistoryWorkData"
            is QueueableVisitorAttribute -> "visitorAttributeWorkData"
            is QueueableError -> "errorWorkData"
        }

        return try {
            // WorkManager's Data has a size limit, and workDataOf throws when the payload exceeds
            // it, which is one way control reaches the catch block.
            val workData = workDataOf(workDataKey to workDataString)
            when (queueableRequest) {
                is QueueableEvent -> {
                    // Each job runs only on a connected network; on retry the delay starts at 10
                    // seconds and doubles (10, 20, 40 s and so on) up to WorkManager's maximum
                    // backoff.
                    val networkConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                    val work = OneTimeWorkRequest.Builder(EventWorker::class.java)
                        .addTag(tag)
                        .setConstraints(networkConstraints)
                        .setInputData(workData)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS)
                        .build()
                    workManager.enqueue(work)
                    // The id of the job actually enqueued is returned so the caller can look it up
                    // or observe it in WorkManager.
                    work.id
                }
                is QueueableSurveyAnswer -> {
                    val networkConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                    val work = OneTimeWorkRequest.Builder(SurveyAnswerWorker::class.java)
                        .addTag(tag)
                        .setConstraints(networkConstraints)
                        .setInputData(workData)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS)
                        .build()
                    workManager.enqueue(work)
                    work.id
                }
                is QueueableSurveyHistory -> {
                    val networkConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                    val work = OneTimeWorkRequest.Builder(SurveyHistoryWorker::class.java)
                        .addTag(tag)
                        .setConstraints(networkConstraints)
                        .setInputData(workData)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS)
                        .build()
                    workManager.enqueue(work)
                    work.id
                }
                is QueueableVisitorAttribute -> {
                    val networkConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                    val work = OneTimeWorkRequest.Builder(VisitorAttributeWorker::class.java)
                        .addTag(tag)
                        .setConstraints(networkConstraints)
                        .setInputData(workData)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS)
                        .build()
                    workManager.enqueue(work)
                    work.id
                }
                is QueueableError -> {
                    val networkConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                    val work = OneTimeWorkRequest.Builder(ErrorWorker::class.java)
                        .addTag(tag)
                        .setConstraints(networkConstraints)
                        .setInputData(workData)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS)
                        .build()
                    workManager.enqueue(work)
                    work.id
                }
            }
        }
        catch (exception: Exception) {
            // Only the key, the payload length from count() (characters) and the exception are
            // reported; the request's JSON itself is not kept. Anything thrown in this block is
            // not caught here and reaches the caller.
            val moshi = Moshi.Builder().build()
            val details = RecordErrorDetails("$workDataKey (${workDataString.count()} bytes), original request dropped. Error: ${exception.message}", Arrays.toString(exception.stackTrace))
            // The failed request's own metadata is reused, so the error is filed under the same
            // environment and visitor.
            val metadata = when (queueableRequest) {
                is QueueableEvent -> queueableRequest.metadata()
                is QueueableSurveyAnswer -> queueableRequest.metadata()
                is QueueableSurveyHistory -> queueableRequest.metadata()
                is QueueableVisitorAttribute -> queueableRequest.metadata()
                is QueueableError -> queueableRequest.metadata()
            }
            val errorData = RecordError(metadata.environmentId(), metadata.visitorId(), SdkSettings.instance.sessionId().toString(), details)
            val item = QueueableError(errorData, metadata)
            val errorWorkData = workDataOf("errorWorkData" to moshi.adapter(QueueableError::class.java).toJson(item))
            // This replacement job is not passed through enforceQueueLimit, so it can push the
            // error tag past its cap.
            val errorWork = OneTimeWorkRequest.Builder(ErrorWorker::class.java)
                .addTag(errorTag)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(errorWorkData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS)
                .build()
            workManager.enqueue(errorWork)
            errorWork.id
        }
    }

    private fun enforceQueueLimit(tag: String, limit: Int) {
        // get() blocks the calling thread until WorkManager returns the list. Sorting ascending by
        // runAttemptCount puts the least-tried jobs first, so those are the ones cancelled.
        val works = workManager.getWorkInfosByTag(tag).get().filter { work -> (work.state == WorkInfo.State.ENQUEUED || work.state == WorkInfo.State.RUNNING) }.sortedWith(AttemptCountComparator())
        // Negative when the queue is over the limit; for example 27 live jobs with a limit of 25
        // gives -2, and the loop cancels works[0] and works[1].
        val numToRemove = limit - works.size
        if (numToRemove < 0) { // Remove items to get the queue back to the allowed limit
            for (i in 0 until abs(numToRemove)) {
                workManager.cancelWorkById(works[i].id)
            }
        }
    }

    companion object
}
