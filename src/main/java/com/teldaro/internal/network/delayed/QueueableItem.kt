/*
 * Each subclass pairs one request body with the RequestMetadata captured when it was queued, and
 * is stored as JSON through its Moshi generated adapter. A matching DelayedRequestWorker subclass
 * decodes it by class, so a new subclass needs its own worker and data key.
 */
package com.teldaro.internal.network.delayed

import com.squareup.moshi.JsonClass
import com.teldaro.internal.network.requests.Event
import com.teldaro.internal.network.requests.RecordError
import com.teldaro.internal.network.requests.SurveyAnswer
import com.teldaro.internal.network.requests.SurveyHistory

/**
 * A request queued for later, with the metadata its replay sends.
 */
internal sealed class QueueableItem {
    abstract val metadata: RequestMetadata

    /**
     * Returns the same value as the metadata property, in the call form the workers use.
     */
    fun metadata() = metadata
}

@JsonClass(generateAdapter = true)
internal data class QueueableEvent(val event: Event, override val metadata: RequestMetadata) : QueueableItem()

@JsonClass(generateAdapter = true)
internal data class QueueableSurveyAnswer(val answer: SurveyAnswer, override val metadata: RequestMetadata) : QueueableItem()

@JsonClass(generateAdapter = true)
internal data class QueueableSurveyHistory(val history: SurveyHistory, override val metadata: RequestMetadata) : QueueableItem()

@JsonClass(generateAdapter = true)
internal data class QueueableVisitorAttribute(
        val name: String,
        val value: Any?,
        override val metadata: RequestMetadata) : QueueableItem()

@JsonClass(generateAdapter = true)
internal data class QueueableError(val recordError: RecordError, override val metadata: RequestMetadata) : QueueableItem()
