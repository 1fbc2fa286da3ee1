/*
 * Default arguments are evaluated when an instance is built, so each field freezes the SdkSettings
 * value of that moment, and later logins or sessions leave a queued request unchanged. A field
 * missing from stored JSON falls back to its default, read at decoding time.
 */
package com.teldaro.internal.network.delayed

import com.squareup.moshi.JsonClass
import com.teldaro.internal.network.SdkSettings

/**
 * Captures, when the request is made, who made it, so that a replay sends it for the same visitor
 * and session.
 */
@JsonClass(generateAdapter = true)
internal data class RequestMetadata(
        val surveyId: Int? = null,
        val environmentId: String? = SdkSettings.environment(),
        val visitorId: String? = SdkSettings.getVisitorIdentifierString(),
        val sessionId: String? = SdkSettings.sessionId()?.toString(),
        val appKey: String? = SdkSettings.appKey()) {

    fun surveyId() = surveyId

    fun environmentId() = environmentId

    fun visitorId() = visitorId

    /**
     * The visitor is the SDK's user.
     */
    fun userId() = visitorId

    fun sessionId() = sessionId

    fun appKey() = appKey
}
