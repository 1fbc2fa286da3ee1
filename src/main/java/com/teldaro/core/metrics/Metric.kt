/*
 * Names the timings MetricsRecorder keeps; each constant is a key there.
 */
package com.teldaro.core.metrics

internal enum class Metric {
    SEND_EVENT_TO_SURVEY_READY
}
