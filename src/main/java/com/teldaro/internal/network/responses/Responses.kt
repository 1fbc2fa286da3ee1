/*
 * The server's JSON answers, read by Moshi generated adapters; the survey types are also
 * Parcelable, so a Survey with its questions fits in a Bundle. Enum constants are lowercase
 * because Moshi matches a JSON string to the exact constant name, and an unknown string fails
 * decoding.
 */
package com.teldaro.internal.network.responses

import android.os.Parcelable
import com.squareup.moshi.JsonClass
import kotlinx.parcelize.Parcelize

/**
 * Null limits fall back to the client's default.
 */
@JsonClass(generateAdapter = true)
internal data class Config(
        val eventMaxLength: Int? = null,
        val attributeKeyMaxLength: Int? = null,
        val attributeMaxLength: Int? = null,
        val emailMaxLength: Int? = null,
        val userIdentifierMaxLength: Int? = null,
        val color: String? = null,
        val disabledReason: DisabledReason? = null)

/**
 * Why the client is disabled: the first three are found by the client, server comes from the config.
 */
enum class DisabledReason {
    /**
     * Public, unlike the other response types here.
     */
    storage,
    local,
    connectivity,
    server
}

/**
 * All three fields may be null; visitorUUID and token are the pair that SdkSettings.setToken
 * takes.
 */
@JsonClass(generateAdapter = true)
internal data class Authorization(val visitorUUID: String?, val token: String?, val userIdentifier: String?)

@JsonClass(generateAdapter = true)
internal data class ErrorResponse(val error: String?)

/**
 * The end card, where there is one, is shown as a question after the last.
 */
@Parcelize
@JsonClass(generateAdapter = true)
internal data class Survey(
        val id: Int,
        val visitorId: String?,
        val language: String?,
        val questions: List<Question>,
        val version: Int,
        val isTest: Int,
        val formType: String,
        val oneAnswerOnly: Boolean = false,
        val isActive: Boolean = true,
        val endCard: Question? = null) : Parcelable

/**
 * sort is separate from list position; answers and routing use the position index.
 */
@Parcelize
@JsonClass(generateAdapter = true)
internal data class Question(val id: Int, val sort: Int, val type: QuestionType, val details: Details) : Parcelable

internal enum class QuestionType {
    open,
    likert,
    multiplechoice,
    multipleselect,
    nps,
    texturlprompt,
    other
}

/**
 * Only title is required; each view uses the parts it needs, such as labels for Likert and options
 * for the choice views.
 */
@Parcelize
@JsonClass(generateAdapter = true)
internal data class Details(
        val title: String,
        val properties: Properties?,
        val labels: Labels?,
        val options: List<Option>?,
        val routingOptions: List<RoutingOption>?) : Parcelable

@Parcelize
@JsonClass(generateAdapter = true)
internal data class Properties(
        val caption: String? = null,
        val buttonText: String? = null,
        val text: String? = null,
        val url: String? = null) : Parcelable

@Parcelize
@JsonClass(generateAdapter = true)
internal data class Labels(val start: String?, val end: String?) : Parcelable

/**
 * text is what is shown; a multiple select answers with value, while a multiple choice's answer
 * reduces to text.
 */
@Parcelize
@JsonClass(generateAdapter = true)
internal data class Option(val id: Int, val text: String, val value: String) : Parcelable

/**
 * An answer equal to `answer` (or, for a multiple select, one that holds it) goes to the question at
 * index `next`; an index past the questions ends the survey.
 */
@Parcelize
@JsonClass(generateAdapter = true)
internal data class RoutingOption(val answer: String, val next: Int) : Parcelable
