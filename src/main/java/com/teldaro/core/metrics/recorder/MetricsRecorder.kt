/*
 * Keeps one start time per Metric in a concurrent map, so it can be used from several threads.
 * Recording again restarts the clock, and finish removes the entry, so a second finish returns
 * null.
 */
package com.teldaro.core.metrics.recorder

import com.teldaro.core.metrics.Metric
import com.teldaro.core.util.time.DurationUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * Times a metric from record to finish.
 */
internal object MetricsRecorder {
    private val started = ConcurrentHashMap<Metric, Long>()

    fun record(metric: Metric) {
        started[metric] = DurationUtils.now()
    }

    /**
     * Returns the milliseconds since record, or null when the metric was not started.
     */
    fun finish(metric: Metric): Long? = started.remove(metric)?.let { DurationUtils.now() - it }
}
