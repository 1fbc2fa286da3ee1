/*
 * The JSON bodies sent to the server, each with a Moshi generated adapter, which also lets them be
 * stored inside queued requests.
 */
package com.teldaro.internal.network.requests

import android.os.Parcelable
import com.squareup.moshi.JsonClass
import com.teldaro.core.util.time.DurationUtils
import kotlinx.parcelize.Parcelize

@JsonClass(generateAdapter = true)
internal data class User(val userIdentifier: String?)

/**
 * value is Any? so Boolean, Int and String attributes share one class; Moshi writes it by its
 * runtime type.
 */
@JsonClass(generateAdapter = true)
internal data class Attribute(val value: Any?)

@JsonClass(generateAdapter = true)
internal data class Event(val name: String)

@JsonClass(generateAdapter = true)
internal data class DelayedEvents(val events: List<Event>)

/**
 * A single answer, sent as it is given; answer is the text SurveyPresenter builds and millis the
 * time taken.
 */
@JsonClass(generateAdapter = true)
internal data class SurveyAnswer(val surveyId: Int, val questionId: Int, val answer: String, val millis: Long)

/**
 * One answered question: its index in the survey, the answer and the time taken.
 */
@Parcelize
@JsonClass(generateAdapter = true)
internal data class SurveyHistory(val index: Int, val questionId: Int, val answer: String, val millis: Long) : Parcelable

@JsonClass(generateAdapter = true)
internal data class DelayedSurveyHistory(val history: List<SurveyHistory>)

/**
 * sessionId is required here, while environment and visitor may be null; metadata defaults to the
 * platform label.
 */
@JsonClass(generateAdapter = true)
internal data class RecordError(
        val environmentId: String?,
        val visitorId: String?,
        val sessionId: String,
        val details: RecordErrorDetails,
        val metadata: Metadata = Metadata())

@JsonClass(generateAdapter = true)
internal data class RecordErrorDetails(
        val message: String,
        val stack: String,
        val cause: String = "",
        val callSite: String = "")

@JsonClass(generateAdapter = true)
internal data class Metadata(val platform: String = DurationUtils.platformName())
